/*
 * Base for outgoing packets. buildPacket writes nothing unless a subclass overrides it.
 */
package com.cylatra.uniclient;

import com.cylatra.uniclient.output.PacketBuilder;

public abstract class Packet {

    public void buildPacket(PacketBuilder packetBuilder)
    {
    }

}
