/*
 * Sends family LOCATION (0x0002), subtype PARAM_REQ (0x02), request id 2 on the data channel, with
 * no TLVs.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

public class LocationServiceReqFlap extends Flap {

    public LocationServiceReqFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, Snac.Family.LOCATION, Snac.Subtype.PARAM_REQ, 2, null);
    }
}
