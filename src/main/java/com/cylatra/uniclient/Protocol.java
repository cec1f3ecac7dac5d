/*
 * Base for a wire protocol driven by a Client. It supplies the PacketReader for incoming data, the
 * byte order (big-endian unless overridden), the soft-disconnect choice and the timeouts, and it
 * receives periodical event ids.
 */
package com.cylatra.uniclient;

import com.cylatra.uniclient.input.PacketReader;

import java.nio.ByteOrder;

public abstract class Protocol {

    /**
     * Set by Client.createFor when the client is built.
     */
    protected Client client;
    final Timeout timeout = new Timeout();

    public Client getClient()
    {
        return client;
    }

    protected void setClient(Client client)
    {
        this.client = client;
    }

    protected ByteOrder getByteOrder()
    {
        return ByteOrder.BIG_ENDIAN;
    }

    public boolean useSoftDisconnect()
    {
        return true;
    }

    protected void setConnectTimeout(long timeout)
    {
        this.timeout.connect = timeout;
    }

    protected void setSendTimeout(long timeout)
    {
        this.timeout.write = timeout;
    }

    protected void onPeriodical(int eventId)
    {
    }

    protected abstract PacketReader getPacketReader();

    public class Timeout {
        /**
         * Both fields stay -1 until a subclass sets them through setConnectTimeout or
         * setSendTimeout.
         */
        public long connect = -1;
        public long write = -1;
    }
}
