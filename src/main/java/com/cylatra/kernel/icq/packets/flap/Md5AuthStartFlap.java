/*
 * Sends on the data channel an AUTH family MD5_AUTH_KEY_REQ SNAC (subtype 0x06, request id 0)
 * carrying the UIN as screen name and an empty TLV 0x004b.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;
import com.cylatra.kernel.icq.packets.tlv.EmptyTlv;
import com.cylatra.kernel.icq.packets.tlv.StringTlv;

public class Md5AuthStartFlap extends Flap {

    public Md5AuthStartFlap(IcqProtocol protocol, String uin) {
        super(protocol, Channel.DATA, Snac.Family.AUTH, Snac.Subtype.MD5_AUTH_KEY_REQ, 0,
                new Tlv[]{
                        new StringTlv(Tlv.Type.SCREEN_NAME, uin),
                        new EmptyTlv(0x004b)
                });
    }
}
