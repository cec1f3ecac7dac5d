/*
 * Sends a GENERIC family SNAC with subtype 0x17 whose body is the fixed LOCAL_FAMILIES_VERSIONS
 * table; it carries no TLVs.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

public class FamiliesVersionsFlap extends Flap {

    /**
     * Written in array order at four bytes per row, so the body is 11 × 4 = 44 bytes.
     */
    public static final byte[][] LOCAL_FAMILIES_VERSIONS = {
            {0x00, 0x22, 0x00, 0x01},
            {0x00, 0x01, 0x00, 0x04},
            {0x00, 0x13, 0x00, 0x04},
            {0x00, 0x02, 0x00, 0x01},
            {0x00, 0x03, 0x00, 0x01},
            {0x00, 0x15, 0x00, 0x01},
            {0x00, 0x04, 0x00, 0x01},
            {0x00, 0x06, 0x00, 0x01},
            {0x00, 0x09, 0x00, 0x01},
            {0x00, 0x0a, 0x00, 0x01},
            {0x00, 0x0b, 0x00, 0x01},
    };

    public FamiliesVersionsFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, new VersionsSnack());
    }

    private static class VersionsSnack extends Snac {

        public VersionsSnack() {
            // The subtype constant also serves as the request id, 0x17, and null TLVs mean nothing
            // follows the body.
            super(Family.GENERIC, Subtype.SERVER_SERVICES_VERSION_REQ, Subtype.SERVER_SERVICES_VERSION_REQ, null);
        }

        @Override
        public void buildSnackBody(IcqPacketBuilder builder) {
            for (byte[] chunk : LOCAL_FAMILIES_VERSIONS)
                builder.putBytes(chunk);
        }
    }
}
