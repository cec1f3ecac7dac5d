/*
 * Builds an SSI update (subtype 0x09) for one group. The snac writes the group's length-prefixed
 * UTF-8 name, its id and four fixed bytes, and a TLV of type 0xc8 then lists the group's item ids.
 * The constructor sets applyPreTlvLength(true), as SsiAddBuddyFlap does, whose layout puts a TLV
 * length word between the fixed fields and the TLV chain.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;

/**
 * Request to update the item list of a group in SSI
 */
public class SsiModifyGroupFlap extends Flap {
    public SsiModifyGroupFlap(IcqProtocol protocol, String groupName, int groupId, int[] groupItems) {
        super(protocol, Channel.DATA, new SsiModifyGroupSnac(groupName, groupId, groupItems));
    }

    private static class GroupItemsTlv extends Tlv {

        private final int[] items;

        public GroupItemsTlv(int[] items) {
            super(0xc8);
            this.items = items;
        }

        @Override
        public void buildTlvBody(IcqPacketBuilder builder) {
            // Each item id becomes one word, in array order, so the body is twice the array length
            // in bytes. For example, items {3, 7} give 0x0003 0x0007, and an empty array gives an
            // empty body.
            for (int id : items) {
                builder.putShort(id);
            }
        }
    }

    private static class SsiModifyGroupSnac extends Snac {

        private final String groupName;
        private final int groupId;

        public SsiModifyGroupSnac(String groupName, int groupId, int[] groupItems) {
            super(Family.SERVER_SIDE_INFO, (short) 0x09, 0x09, new GroupItemsTlv(groupItems));
            applyPreTlvLength(true);
            this.groupName = groupName;
            this.groupId = groupId;
        }

        @Override
        public void buildSnackBody(IcqPacketBuilder builder) {
            builder.putShortLength();
            // Unlike SsiAddGroupFlap, this name is encoded as UTF-8, so a non-ASCII name takes
            // more than one byte per character.
            builder.putString(groupName, "UTF-8");
            builder.applyShortLength();
            builder.putShort(groupId);
            builder.putBytes(new byte[] { 0, 0, 0, 1} );
        }
    }
}
