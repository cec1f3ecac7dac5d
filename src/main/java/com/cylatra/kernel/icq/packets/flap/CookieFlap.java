/*
 * Sends on the auth channel a NULL-type entry holding 00 01, followed by a TLV 6 carrying the
 * supplied cookie bytes.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Tlv;
import com.cylatra.kernel.icq.packets.tlv.BytesTlv;

public class CookieFlap extends Flap {

    public CookieFlap(IcqProtocol protocol, byte[] cookie) {
        super(protocol, Channel.AUTH, new BytesTlv(Tlv.Type.NULL, new byte[]{0, 1}), new BytesTlv(Tlv.Type.AUTH_COOKIE, cookie));
    }
}
