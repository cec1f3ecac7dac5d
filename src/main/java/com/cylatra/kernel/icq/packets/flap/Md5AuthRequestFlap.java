/*
 * Builds the AUTH family LOGIN_REQ SNAC (request id 2) with three TLVs: the login as screen name,
 * the password hash, and type 0x004c.
 */
package com.cylatra.kernel.icq.packets.flap;

import com.cylatra.auth.MD5;
import com.cylatra.kernel.icq.Flap;
import com.cylatra.kernel.icq.IcqProtocol;
import com.cylatra.kernel.icq.Snac;
import com.cylatra.kernel.icq.Tlv;
import com.cylatra.kernel.icq.packets.tlv.BytesTlv;
import com.cylatra.kernel.icq.packets.tlv.StringTlv;
import com.cylatra.kernel.icq.packets.tlv.UnknownTlv;

public class Md5AuthRequestFlap extends Flap {

    public Md5AuthRequestFlap(IcqProtocol protocol, byte[] key, String login, String password) {
        // The password bytes, in the platform default charset, are hashed first; that digest is
        // passed between the key and the fixed client string in the outer MD5.hash call.
        super(protocol, Channel.DATA, Snac.Family.AUTH, Snac.Subtype.LOGIN_REQ, 2,
                new Tlv[]{
                        new StringTlv(Tlv.Type.SCREEN_NAME, login),
                        new BytesTlv(Tlv.Type.PASSWORD_HASH, MD5.hash(key, MD5.hash(password.getBytes()),
                                "AOL Instant Messenger (SM)".getBytes())),
                        new UnknownTlv(0x004c, 0x00)
                });
    }
}
