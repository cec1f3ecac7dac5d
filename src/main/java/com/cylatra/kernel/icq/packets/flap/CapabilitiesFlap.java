/*
 * Builds the location-family user-info-set packet on the data channel with a capabilities TLV. The
 * public constructor sends only the server-relay capability.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.GUID;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;
import com.cylatra.kernel.icq.packets.tlv.BytesTlv;

/**
 * Location info (family 2, subtype 4) with the client capabilities in TLV 5.
 */
public class CapabilitiesFlap extends Flap {

    public CapabilitiesFlap(IcqProtocol protocol) {
        super(protocol, Channel.DATA, Snac.Family.LOCATION, Snac.Subtype.USER_INFO_SET, 4, new BytesTlv(5, GUID.SERVER_RELAY));
    }

    /**
     * Lets subclasses send their own capabilities TLV with the same header.
     */
    protected CapabilitiesFlap(IcqProtocol protocol, Tlv capabilities) {
        super(protocol, Channel.DATA, Snac.Family.LOCATION, Snac.Subtype.USER_INFO_SET, 4, capabilities);
    }
}
