/*
 * Asks the server to activate the SSI list with a bare SERVER_SIDE_INFO SNAC of subtype 0x0007,
 * with no body written here.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

/**
 * Request to activate the SSI list
 */
public class SsiActivateFlap extends Flap {
    public SsiActivateFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, new Snac(Snac.Family.SERVER_SIDE_INFO, (short) 0x0007, 0x0007, null));
    }
}
