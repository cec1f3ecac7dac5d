/*
 * Requests the server-side contact list with a bare SERVER_SIDE_INFO SNAC of subtype CL_REQ, with
 * no body written here.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

/**
 *
 * Request for all friends.
 */
public class RosterRequestFlap extends Flap {
    public RosterRequestFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, new Snac(Snac.Family.SERVER_SIDE_INFO, Snac.Subtype.CL_REQ, 0x04, null));
    }
}
