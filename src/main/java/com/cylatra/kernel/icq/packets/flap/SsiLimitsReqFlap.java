/*
 * Asks for the SSI limits through a PARAM_REQ SNAC that carries one TLV of type 11, whose two-byte
 * value is 0, 15.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;
import com.cylatra.kernel.icq.packets.tlv.BytesTlv;

/**
 * Request for SSI limits
 */
public class SsiLimitsReqFlap extends Flap {
    public SsiLimitsReqFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, Snac.Family.SERVER_SIDE_INFO, Snac.Subtype.PARAM_REQ, 2, new Tlv[]{new BytesTlv(11, new byte[]{0, 15})});
    }
}
