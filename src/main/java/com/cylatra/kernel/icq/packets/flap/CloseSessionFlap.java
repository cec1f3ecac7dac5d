package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

/**
 * A channel-4... no header channel 1 is used here; an empty SNAC means only the FLAP header and
 * the bare 10-byte SNAC header are sent.
 */
public class CloseSessionFlap extends Flap {

    public CloseSessionFlap(IcqProtocol protocol) {
        super(protocol, (byte) 1, new Snac());
    }
}
