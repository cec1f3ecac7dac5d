/*
 * Opens an SSI edit session with a bare SERVER_SIDE_INFO SNAC of subtype 0x0011, with no body
 * written here.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

/**
 * Request to start editing the SSI list
 */
public class SsiStartEditFlap extends Flap {
    public SsiStartEditFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, new Snac(Snac.Family.SERVER_SIDE_INFO, (short) 0x0011, 0x0011, null));
    }
}
