/*
 * A frame on the KEEP_ALIVE channel, with no SNAC or TLVs.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;

public class KeepAliveFlap extends Flap {

    public KeepAliveFlap(IcqProtocol protocol) {
        super(protocol, Channel.KEEP_ALIVE);
    }
}
