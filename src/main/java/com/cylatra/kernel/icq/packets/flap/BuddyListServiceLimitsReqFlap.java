/*
 * Sends family BUDDY_LIST_MGMT (0x0003), subtype PARAM_REQ (0x02), request id 2 on the data
 * channel, with an empty, non-null TLV array.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;

public class BuddyListServiceLimitsReqFlap extends Flap {
    public BuddyListServiceLimitsReqFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, Snac.Family.BUDDY_LIST_MGMT, Snac.Subtype.PARAM_REQ, 2, new Tlv[0]);
    }
}
