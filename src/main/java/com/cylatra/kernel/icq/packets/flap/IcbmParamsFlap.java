/*
 * Sends a MESSAGING family PARAM_REQ SNAC (request id 2) whose body is a 16-bit channel 0 followed
 * by a 32-bit flag mask.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqPacketBuilder;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;

public class IcbmParamsFlap extends Flap {

    public static final int MESSAGING = 0x0001;
    public static final int MISSING_CALLS = 0x0002;
    public static final int CLIENT_EVENTS = 0x0008;
    public static final int OFFLINE_MSGS = 0x0100;
    public static final int SIP = 0x0200;
    public static final int HTML = 0x0400;

    public IcbmParamsFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, new ParamsSnack());
    }

    private static class ParamsSnack extends Snac {

        ParamsSnack() {
            super(Snac.Family.MESSAGING, Subtype.PARAM_REQ, 2, null);
        }

        @Override
        public void buildSnackBody(IcqPacketBuilder builder) {
            builder.putShort(0);    //channel
            // MESSAGING | HTML | OFFLINE_MSGS = 0x0001 | 0x0400 | 0x0100 = 0x0501; the other flag
            // constants are left out of the mask.
            builder.putInt(MESSAGING | HTML | OFFLINE_MSGS);
        }
    }
}
