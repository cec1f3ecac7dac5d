package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.GUID;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.packets.tlv.BytesTlv;

/**
 * Old-style extended status: the client capabilities again, plus an x-status capability that
 * carries the status index in its last byte.
 */
public class OldStatusChangeFlap extends CapabilitiesFlap {

    public OldStatusChangeFlap(IcqProtocol protocol, int index) {
        super(protocol, new BytesTlv(5, GUID.SERVER_RELAY, xStatus(index)));
    }

    private static byte[] xStatus(int index) {
        // Cloned so the shared constant stays unchanged; only the last of the 16 bytes is set.
        final byte[] guid = GUID.X_STATUS_MSG.clone();
        // Indexes above 255 wrap, e.g. 257 gives 1.
        guid[15] = (byte) index;
        return guid;
    }
}
