/*
 * Writes a complete FLAP frame by hand: a start byte, the auth channel, a sequence number taken at
 * construction, the payload length, then the payload.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.uniclient.Packet;
import com.cylatra.uniclient.output.PacketBuilder;

public class AuthStartFlap extends Packet {

    int seqNum;

    public AuthStartFlap(IcqProtocol protocol) {
        seqNum = protocol.nextSeqNum();
    }

    @Override
    public void buildPacket(PacketBuilder builder) {
        builder.putByte(0x2a);
        builder.putByte(Flap.Channel.AUTH);
        builder.putUnsignedShort(seqNum);
        // 12 is the payload size: 4 bytes of version, 2 bytes of type 0x8003, 2 bytes of length 4,
        // and 4 bytes of value; changing the payload means updating this number.
        builder.putShort(12);   //payload length
        builder.putInt(1);      //flap version
        builder.putShort(0x8003);
        builder.putShort(4);
        builder.putInt(1 << 20);
    }
}
