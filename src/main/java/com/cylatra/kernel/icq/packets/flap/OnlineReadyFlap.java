/*
 * Builds the packet that tells the server the client is online. It is a generic-family
 * CLIENT_ONLINE SNAC whose body lists each family from FamiliesVersionsFlap, each followed by a
 * fixed tool id and tool version.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

/**
 *
 * Sends versions of all supported families together with the tool id and version
 */
public class OnlineReadyFlap extends Flap {
    public OnlineReadyFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, new OnlineReadySnac());
    }

    private static class OnlineReadySnac extends Snac {

        private static final short FAMILY_TOOL_ID = 0x0110;
        private static final short FAMILY_TOOL_VERSION = 0x164f;

        public OnlineReadySnac() {
            super(Family.GENERIC, Subtype.CLIENT_ONLINE, 0x0002, null);
        }

        @Override
        public void buildSnackBody(IcqPacketBuilder builder) {
            // Each entry of LOCAL_FAMILIES_VERSIONS is copied as raw bytes and then followed by
            // the same two words, so the body grows by two words per family.
            for (byte[] family : FamiliesVersionsFlap.LOCAL_FAMILIES_VERSIONS) {
                builder.putBytes(family);
                builder.putShort(FAMILY_TOOL_ID);
                builder.putShort(FAMILY_TOOL_VERSION);
            }
        }
    }
}
