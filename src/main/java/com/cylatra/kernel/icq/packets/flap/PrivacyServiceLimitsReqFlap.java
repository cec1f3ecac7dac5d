package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;

/**
 *
 * Flap to request limits of the privacy service
 */
/*
FLAP
    BYTE    0x2a
    BYTE    0x02
    WORD    id
    WORD    length

SNAC
    WORD    family
    WORD    subtype
    WORD    flags
    DWORD   id
*/
public class PrivacyServiceLimitsReqFlap extends Flap {

    public PrivacyServiceLimitsReqFlap(IcqProtocol protocol) {
        // Family 0x09, subtype 0x02, with no TLVs. The int slot repeats the subtype.
        super(protocol, Channel.DATA, Snac.Family.PRIVACY_MGMT, Snac.Subtype.PARAM_REQ, 2, new Tlv[0]);
    }
}
