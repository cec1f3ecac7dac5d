package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

/**
 * Request to save in progress edits to the SSI list
 */
public class SsiFinishEditFlap extends Flap {
    public SsiFinishEditFlap(IcqProtocol protocol) {
        // Family 0x13, subtype 0x12. This is sent after edits started with SsiStartEditFlap.
        super(protocol, Channel.DATA, new Snac(Snac.Family.SERVER_SIDE_INFO, (short) 0x0012, 0x0012, null));
    }
}
