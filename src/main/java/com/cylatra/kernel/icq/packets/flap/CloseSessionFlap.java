package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;

/**
 * A close-connection (channel 4) frame with an empty body.
 */
public class CloseSessionFlap extends Flap {

    public CloseSessionFlap(IcqProtocol protocol) {
        super(protocol, Channel.CLOSE);
    }
}
