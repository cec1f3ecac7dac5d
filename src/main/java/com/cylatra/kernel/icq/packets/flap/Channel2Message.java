/*
 * Builds a rendezvous (channel 2) message SNAC in the MESSAGING family, with subtype 6 and request
 * id 6. One random id is drawn per message and written twice: as the SNAC cookie in
 * Channel2MessageSnac's body and again inside TLV 5, so the two always match. TLV 5 holds a head
 * of its own followed by nested TLVs 10, 15 and 10001; the last one carries the UTF-8 text in a
 * little-endian block. An empty TLV 3 follows TLV 5.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.GUID;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;
import com.cylatra.kernel.icq.packets.tlv.BytesTlv;
import com.cylatra.kernel.icq.packets.tlv.ContainerTlv;
import com.cylatra.kernel.icq.packets.tlv.EmptyTlv;

import java.nio.ByteOrder;
import java.util.Random;

public class Channel2Message extends Flap {

    public static final int MSG_TYPE = 1;

    private static final Random RANDOM = new Random();

    public static final byte SUFFIX_BYTES[] = {
            0, 0, 0, 0, -1, -1, -1, 0
    };

    private static class MessageTlv extends Tlv {

        private final String message;

        public MessageTlv(String message) {
            super(10001);
            this.message = message;
        }

        @Override
        public void buildTlvBody(IcqPacketBuilder builder) {
            // Everything in this body is written little-endian; the previous order is saved and
            // restored at the end so the outer TLV length and later TLVs keep theirs.
            ByteOrder order = builder.order(ByteOrder.LITTLE_ENDIAN);
            builder.putShort(27);
            builder.putShort(9);
            builder.skip(16);
            builder.putShort(0);
            builder.putInt(3);
            builder.putByte(0);
            builder.putShort(65534);
            builder.putShort(14);
            builder.putShort(65534);
            builder.skip(12);
            builder.putByte(1);
            builder.putByte(0);
            builder.putShort(0);
            builder.putShort(1);
            // The length covers the UTF-8 bytes plus the trailing 0, so "hi" gives 3.
            builder.putShortLength();
            builder.putString(message, "UTF-8");
            builder.putByte(0);
            builder.applyShortLength();
            builder.putBytes(SUFFIX_BYTES);
            // The 38-character ASCII GUID string is preceded by its 32-bit length, 38.
            builder.putIntLength();
            builder.putString("{0946134E-4C7F-11D1-8222-444553540000}", "ASCII");
            builder.applyIntLength();
            builder.order(order);
        }
    }

    private static class Channel2Tlv extends ContainerTlv {

        private final long id;

        public Channel2Tlv(String message, long id) {
            super((short) 5,
                    new BytesTlv(10, new byte[]{0, 1}),
                    new BytesTlv(15),
                    new MessageTlv(message));
            this.id = id;
        }

        @Override
        public void buildTlvBody(IcqPacketBuilder builder) {
            // The two zero bytes, the id and the GUID form the head of TLV 5; super.buildTlvBody
            // must come after them so the container's contents follow this head.
            builder.putShort(0);
            builder.putLong(id);
            builder.putBytes(GUID.SERVER_RELAY);
            super.buildTlvBody(builder);
        }
    }

    private static class Channel2MessageSnac extends Snac {

        private final long id;
        private final String receiver;

        public Channel2MessageSnac(String receiver, String message, long id) {
            super(Family.MESSAGING, (short) 6, 6,
                    new Tlv[]{
                            new Channel2Tlv(message, id),
                            new EmptyTlv(3)
                    });
            this.receiver = receiver;
            this.id = id;
        }

        @Override
        public void buildSnackBody(IcqPacketBuilder builder) {
            builder.putLong(id);
            builder.putShort(0x02); // channel id - rendezvous
            builder.putByteLength();
            builder.putString(receiver, "ASCII");
            builder.applyByteLength();
        }
    }

    public Channel2Message(IcqProtocol protocol, String receiver, String message) {
        super(protocol, Channel.DATA, new Channel2MessageSnac(receiver, message, RANDOM.nextLong()));
    }
}
