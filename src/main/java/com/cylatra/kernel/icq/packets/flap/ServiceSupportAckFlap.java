/*
 * Answers the server's service support request with a generic-family SNAC whose only body is a
 * fixed list of words written by the nested snac.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

/**
 *
 * Acknowledge to service support request
 */
public class ServiceSupportAckFlap extends Flap {

    public ServiceSupportAckFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, new ServiceSupportAckSnack());
    }

    private static class ServiceSupportAckSnack extends Snac {

        public ServiceSupportAckSnack() {
            super(Family.GENERIC, Subtype.SERVICE_SUPPORT_RES, 0x0008, null);
        }

        @Override
        public void buildSnackBody(IcqPacketBuilder builder) {
            // Writes the words 1 through 5 in order, ten bytes in all. The short counter stays far
            // below overflow, so the loop always ends.
            for (short i = 1; i <= 5; i++) {
                builder.putShort(i);
            }
        }
    }
}
