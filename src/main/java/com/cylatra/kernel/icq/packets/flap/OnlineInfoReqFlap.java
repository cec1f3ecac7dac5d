/*
 * Asks for the client's own online info with a generic-family SNAC, passing null where other
 * packets pass TLVs.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

/**
 *
 * Requests own online info
 */
public class OnlineInfoReqFlap extends Flap {
    public OnlineInfoReqFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, new Snac(Snac.Family.GENERIC, Snac.Subtype.OWN_INFO_REQ, 0x0e, null));
    }
}
