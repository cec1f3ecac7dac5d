/*
 * Asks the server for rate-limit info with a bare generic-family SNAC. This class writes no body
 * of its own.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

/**
 *
 * Requests the rate limits.
 */
public class RateLimitsFlap extends Flap {
    public RateLimitsFlap(IcqProtocol protocol) {
    
            super(protocol, Channel.DATA, new Snac(Snac.Family.GENERIC, Snac.Subtype.RATE_LIMIT_INFO_REQ, 0x0006, null));
        
    }
}
