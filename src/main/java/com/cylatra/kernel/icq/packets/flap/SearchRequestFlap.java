package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;

import java.nio.ByteOrder;

/*
FLAP
    BYTE	0x2a
    BYTE	0x02
    WORD	id
    WORD	length

SNAC
    WORD	family
    WORD	subtype
    WORD	flags
    DWORD	id

    TLV(1) (little endian)
	WORD	0x0012
	DWORD	my uin
	WORD	0x07D0 (2000)
	WORD	0x0002
	WORD	0x0569 (1385)
	WORD	0x0136 (310)
        WORD    0x0004  length of the uin
	DWORD	searched uin
*/
public class SearchRequestFlap extends Flap {

    public SearchRequestFlap(IcqProtocol protocol, int myUin, String query) {

        super(protocol, Channel.DATA, new SearchRequestSnack(myUin, query));

    }

    private static class SearchRequestSnack extends Snac {

        private SearchRequestSnack(int myUin, String query) {
            super(Family.ICQ_EXT, Subtype.ICQ_EXT_METAINFO_REQ, 0x02, new SearchRequestTlv(myUin, query));
        }
    }

    private static class SearchRequestTlv extends Tlv {

        private final int myUin;
        private int numId;

        private SearchRequestTlv(int myUin, String query) {
            super(1);

            this.myUin = myUin;
            try {
                // The query must be decimal text that fits an int. Anything else, including null
                // or an empty string, makes the constructor throw BadQueryException before any
                // packet exists.
                this.numId = Integer.parseInt(query);
            } catch (NumberFormatException ex) {
                throw new BadQueryException(query + " is not a uid", ex);

            }
        }

        @Override
        public void buildTlvBody(IcqPacketBuilder builder) {
            // The whole TLV body is little endian, matching the layout above, and the old order is
            // restored at the end.
            ByteOrder oldOrder = builder.order(ByteOrder.LITTLE_ENDIAN);
            builder.putShort(0x12);
            builder.putInt(myUin);
            builder.putShort(IcqExt.COMMAND_METADATA_REQ);
            builder.putShort(0x0002);
            builder.putShort(IcqExt.SUBCOMMAND_SEARCH_BY_UIN_WITH_TLV);
            builder.putShort(0x0136);
            // TLV 0x0136 holds the uin parsed from the query: 4 bytes.
            builder.putShort(4);
            builder.putInt(numId);
            builder.order(oldOrder);
        }
    }

    /**
     * This is unchecked, so callers building a search from user input must catch it themselves.
     */
    public static class BadQueryException extends RuntimeException {

        public BadQueryException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

}
