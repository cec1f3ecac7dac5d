/*
 * Callback that decodes one packet from the source per read call.
 */
package com.cylatra.uniclient.input;

public interface PacketReader {
    void read(ByteDataSource source);
}
