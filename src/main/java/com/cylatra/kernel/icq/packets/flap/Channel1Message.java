/*
 * Builds an outgoing plain-text message SNAC (family MESSAGING, subtype 6) on the data channel.
 * Channel1Snac's body holds a random 8-byte cookie, channel 1 and the receiver name. Its TLVs
 * follow: the message in type 2, then empty types 3 and 6. MessageTlv nests the text inside a
 * fragment that has its own 16-bit length.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;
import com.cylatra.kernel.icq.packets.tlv.EmptyTlv;

import java.util.Random;

public class Channel1Message extends Flap {


    private static final Random RANDOM = new Random();

    public Channel1Message(IcqProtocol protocol, String receiver, String message) {
        super(protocol, Channel.DATA, new Channel1Snac(receiver, message));
    }

    private static class MessageTlv extends Tlv {

        /**
         * Written verbatim ahead of the text fragment.
         */
        private final byte caps[] = {0x05, 0x01, 0x00, 0x01, 0x01};
        private final String message;

        private MessageTlv(String message) {
            super(Type.NEWPASSWORD);
            this.message = message;
        }

        @Override
        public void buildTlvBody(IcqPacketBuilder builder) {
            builder.putBytes(caps);
            builder.putByte(0x01);  //the field type
            builder.putByte(0x01);
            // This inner length covers the four bytes 00 00 ff ff and the encoded text, so "hi" in
            // windows-1251 gives 6.
            builder.putShortLength();   //length counted here
            builder.putByte(0x00);       //the charset code goes here
            builder.putByte(0x00);
            builder.putByte(0xff);

            //hardcoded encoding
            builder.putByte(0xff);
            builder.putString(message, "windows-1251");
            builder.applyShortLength();
        }
    }

    private static class Channel1Snac extends Snac{

        private final String receiver;

        public Channel1Snac(String receiver, String message) {
            super(Family.MESSAGING, (short) 6, 0,
                    new Tlv[]{new MessageTlv(message),
                            new EmptyTlv(3),
                            new EmptyTlv(6)
                    });
            this.receiver = receiver;
        }

        @Override
        public void buildSnackBody(IcqPacketBuilder builder) {
            // The cookie is drawn fresh for each message and is not kept.
            builder.putLong(RANDOM.nextLong());
            builder.putShort(0x01); // channel id - message
            // A one-byte length precedes the ASCII receiver, for example 9 for a nine-digit UIN.
            builder.putByteLength();
            builder.putString(receiver, "ASCII");
            builder.applyByteLength();
        }
    }
}
