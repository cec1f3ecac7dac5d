/*
 * Builds an SSI add request for a group. The constructor stores the name and id, and
 * buildSnackBody writes a length-prefixed ASCII name, the group id and three fixed words: 0, 1, 0.
 * The outer constructor takes the id before the name, while the snac takes the name first.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

/**
 * Creates group in SSI
 */
/*
FLAP

    ...FLAP Header (Channel 2)

SNAC

    ...SNAC Header (Family 13, SubType 08)

    WORD
    STR16   Group Name
    WORD    Group ID
    WORD    0
    WORD    1
    WORD    0
 */
public class SsiAddGroupFlap extends Flap {
    public SsiAddGroupFlap(IcqProtocol protocol, int id, String name) {
        super(protocol, Channel.DATA, new SsiAddGroupSnac(name, id));
    }

    private static class SsiAddGroupSnac extends Snac {

        private final String name;
        private final int id;

        public SsiAddGroupSnac(String name, int id) {
            super(Family.SERVER_SIDE_INFO, (short) 0x08, 0x08, null);
            this.name = name;
            this.id = id;
        }

        @Override
        public void buildSnackBody(IcqPacketBuilder builder) {
            // As the STR16 layout above shows, the name sits between putShortLength and
            // applyShortLength, which frame it with its length word. For "Work", that is 0x0004
            // followed by four ASCII bytes.
            builder.putShortLength();
            builder.putString(name, "ASCII");
            builder.applyShortLength();
            builder.putShort(id);
            builder.putShort(0);
            builder.putShort(1);
            builder.putShort(0);
        }
    }
}
