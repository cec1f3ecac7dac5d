/*
 * Builds one outgoing FLAP frame: a 0x2A marker byte, a channel byte, a 16-bit sequence number and
 * a 16-bit payload length, followed by either a SNAC or a list of TLVs. Each constructor takes the
 * next sequence number from the owning IcqProtocol when the frame is created, so the number
 * reflects creation order, not send order. buildPacket reserves the length field and patches it
 * once the payload has been written.
 */
package com.cylatra.kernel.icq;

import com.cylatra.uniclient.Packet;
import com.cylatra.uniclient.output.PacketBuilder;

import org.jetbrains.annotations.Nullable;

public class Flap extends Packet {

    private IcqProtocol protocol;

    private final byte channel;

    private final int sequenceNumber;

    @Nullable
    private Snac snac;


    @Nullable
    private Tlv[] tlvs;

    public Flap(IcqProtocol protocol, byte channel, Tlv... tlvs) {
        this.protocol = protocol;
        this.channel = channel;
        this.sequenceNumber = protocol.nextSeqNum();
        this.tlvs = tlvs;
    }

    public Flap(IcqProtocol protocol, byte channel, Snac snac) {
        this.protocol = protocol;
        this.channel = channel;
        this.sequenceNumber = protocol.nextSeqNum();
        this.snac = snac;
    }

    /**
     * The TLVs are wrapped into a new Snac and tlvs stays null, so buildPacket only takes the SNAC
     * path.
     */
    public Flap(IcqProtocol protocol, byte channel, short family, short subtype, int request, @Nullable Tlv... tlvs) {
        this.protocol = protocol;
        this.channel = channel;
        this.snac = new Snac(family, subtype, request, tlvs);
        this.tlvs = null;
        this.sequenceNumber = protocol.nextSeqNum();
    }

    @Override
    public void buildPacket(PacketBuilder baseBuilder) {
        IcqPacketBuilder builder = protocol.wrapBuilder(baseBuilder);
        builder.putByte(0x2A); //Flap header
        builder.putByte(channel);
        builder.putUnsignedShort(sequenceNumber);

        // This is a placeholder for the payload length, which applyShortLength fills in after the
        // body is written. For example, a 10-byte SNAC yields 10, because the two length bytes
        // themselves are not counted.
        builder.putShortLength();

        // The SNAC takes precedence. If neither a SNAC nor TLVs are set, the frame has an empty
        // payload and a length of 0.
        if (snac != null) {
            snac.build(builder);
        } else if (tlvs != null) {
            for (Tlv tlv : tlvs) {
                tlv.build(builder);
            }
        }

        builder.applyShortLength();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " seqNum:" + sequenceNumber + " channel:" + channel;
    }

    /**
     * These values are written as the second header byte and serve as the keys under which
     * FlapReader dispatches incoming frames.
     */
    public interface Channel {
        byte AUTH = 0x01;
        byte DATA = 0x02;
        byte ERROR = 0x03;
        byte CLOSE = 0x04;
        byte KEEP_ALIVE = 0x05;
    }
}
