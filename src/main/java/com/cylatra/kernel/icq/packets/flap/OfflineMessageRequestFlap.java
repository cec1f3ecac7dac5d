/*
 * Builds a data-channel packet asking the server for the stored offline messages of one uin, sent
 * through the ICQ extension family. The constructor wraps a single TLV of type 1, whose body is
 * written by buildTlvBody when the packet is built.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;

import java.nio.ByteOrder;

/*
FLAP
    BYTE    0x2a
    BYTE    0x02
    WORD    sequence number
    WORD    data length

SNAC
    WORD    family
    WORD    subtype
    WORD    flags
    DWORD   request ID
*/
public class OfflineMessageRequestFlap extends Flap {

    public OfflineMessageRequestFlap(IcqProtocol protocol, int uin) {
        super(protocol, Channel.DATA, Snac.Family.ICQ_EXT, Snac.Subtype.ICQ_EXT_METAINFO_REQ, 2, new OfflineMessageRequestTlv(uin));
    }

    private static class OfflineMessageRequestTlv extends Tlv {

        private final int uin;

        public OfflineMessageRequestTlv(int uin) {
            super(1);

            this.uin = uin;
        }

        @Override
        public void buildTlvBody(IcqPacketBuilder builder) {
            builder.putByte(0x08);
            builder.putByte(0);
            // The uin and command words go out little-endian. The previous order returned here is
            // restored at the end so that later writes keep the builder's own order.
            ByteOrder ord = builder.order(ByteOrder.LITTLE_ENDIAN);
            builder.putInt(uin);
            builder.putShort(IcqExt.COMMAND_GET_OFFLINE_MESSAGES);
            builder.putShort(0);
            builder.order(ord);
        }
    }
}
