package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;

/**
 *
 * Flap to request limits of the messaging service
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
public class MessagingServiceLimitsReqFlap extends Flap {

    public MessagingServiceLimitsReqFlap(IcqProtocol protocol) {
        // Channel 2, SNAC family 0x0004 subtype 0x0004. The int slot repeats the subtype, as in
        // the other Flaps here, and the empty TLV array is passed as is.
        super(protocol, Channel.DATA, Snac.Family.MESSAGING, Snac.Subtype.MESSAGING_PARAM_REQ, 4, new Tlv[0]);
    }
    }
