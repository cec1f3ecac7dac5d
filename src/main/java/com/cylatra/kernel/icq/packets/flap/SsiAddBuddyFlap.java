package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;
import com.cylatra.kernel.icq.packets.tlv.EmptyTlv;
import com.cylatra.kernel.icq.packets.tlv.StringTlv;

/*
FLAP
    ...FLAP Header (Channel 2)

SNAC
    ...SNAC Header (Family 13, SubType 08)

    STR16   UIN (as str)
    WORD    group ID
    WORD    item ID
    WORD    0
    WORD    TLV length

    {TLV Chain: alias, sms, email, comment, optional auth request}
*/
public class SsiAddBuddyFlap extends Flap {

    public SsiAddBuddyFlap(IcqProtocol protocol, int buddyUin, String alias, int groupId, int itemId, boolean requestAuth) {
        super(protocol, Channel.DATA, new AddBuddySnac(buddyUin, alias, groupId, itemId, requestAuth));
    }

    private static class AddBuddySnac extends Snac {

        private final int buddyUin;
        private final int groupId;
        private final int itemId;

        private AddBuddySnac(int buddyUin, String alias, int groupId, int itemId, boolean makeAuthRequest) {
            super(Family.SERVER_SIDE_INFO, (short) 0x08, 0x08, null);
            // Lets the SNAC write the length of the TLV chain ahead of the chain, as the WORD TLV
            // length in the layout above requires.
            applyPreTlvLength(true);
            Tlv aliasTlv = new StringTlv(0x0131, alias);
            Tlv emailTlv = new EmptyTlv(0x0137);
            Tlv smsTlv = new EmptyTlv(0x013a);
            Tlv commentTlv = new EmptyTlv(0x013c);
            if (makeAuthRequest) {
                // The auth-request TLV 0x0066 is added last, and only when requested. Its omission
                // is the only difference between the two chains.
                setTlvs(new Tlv[] { aliasTlv, smsTlv, emailTlv, commentTlv, new EmptyTlv(0x0066)});
            } else {
                setTlvs(new Tlv[] { aliasTlv, smsTlv, emailTlv, commentTlv});
            }
            this.buddyUin = buddyUin;
            this.groupId = groupId;
            this.itemId = itemId;
        }

        @Override
        public void buildSnackBody(IcqPacketBuilder builder) {
            builder.putShortLength();
            // The UIN goes out as its decimal text with a word length. For example, 12345 is
            // written as length 5, then five ASCII bytes.
            builder.putString(String.valueOf(buddyUin), "ASCII");
            builder.applyShortLength();
            builder.putShort(groupId);
            // The item ID must fit in a word, and the zero word after it completes the fixed
            // item header.
            builder.putShort(itemId);
            builder.putShort(0);
        }
    }
}
