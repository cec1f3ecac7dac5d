/*
 * Models one outgoing SNAC: a Header holding family, subtype, two flag bytes and a request id,
 * plus an optional TLV array. build writes the header fields in that fixed order, then whatever a
 * subclass writes in buildSnackBody, then the TLVs. The TLVs are wrapped in a 16-bit length when
 * applyPreTlvLength(true) was called before build. A null TLV array writes nothing after the body.
 * The Family and Subtype interfaces hold the numeric codes passed to the constructors.
 */
package com.cylatra.kernel.icq;

import org.jetbrains.annotations.Nullable;

public class Snac {

    public final Header header;
    /**
     * When true, build puts a 16-bit length before the TLV block; it has no effect while tlvs is
     * null.
     */
    private boolean applyPreTlvLength = false;
    @Nullable
    private Tlv[] tlvs;

    /**
     * Leaves every header field zero and tlvs null, so build emits a 10-byte header of zeros plus
     * any subclass body.
     */
    public Snac() {
        header = new Header();
    }

    /**
     * Passing null, as several flaps do, leaves tlvs null; an empty array also writes no TLVs but
     * still gets the length field if applyPreTlvLength is on.
     */
    public Snac(short serviceId, short subtypeId, int requestId, @Nullable Tlv... tlvs) {
        header = new Header(serviceId, subtypeId, requestId);
        this.tlvs = tlvs;
    }

    public void setTlvs(@Nullable Tlv[] tlvs) {
        this.tlvs = tlvs;
    }

    public void applyPreTlvLength(boolean applyPreTlvLength) {
        this.applyPreTlvLength = applyPreTlvLength;
    }

    public void build(IcqPacketBuilder builder) {
        builder.putShort(header.family);
        builder.putShort(header.subtype);
        builder.putByte(header.hFlag);
        builder.putByte(header.lFlag);
        builder.putInt(header.request);
        // Subclass data must sit after the 10 header bytes and before any TLV, which is why
        // buildSnackBody is called before the TLV loop.
        buildSnackBody(builder);
        if (tlvs != null) {
            // putShortLength opens a 16-bit length that applyShortLength closes after the last
            // TLV, so the value covers all TLV bytes.
            if (applyPreTlvLength)
                builder.putShortLength();
            for (Tlv tlv : tlvs)
                tlv.build(builder);
            if (applyPreTlvLength)
                builder.applyShortLength();
        }
    }

    /**
     * Override to write data between the snac header and the tlvs
     *
     * @param builder builder the packet is written to
     */
    public void buildSnackBody(IcqPacketBuilder builder) {
    }

    public interface Family {
        short GENERIC = 0x0001;
        short LOCATION = 0x0002;
        short BUDDY_LIST_MGMT = 0x0003;
        short MESSAGING = 0x0004;
        short ADVIRTISEMENT = 0x0005;
        short INVITATION = 0x0006;
        short ADMINISTRATION = 0x0007;
        short POPUP = 0x0008;
        short PRIVACY_MGMT = 0x0009;
        short USERLOOKUP = 0x000A;
        short USAGE_STAT = 0x000B;
        short TRANSLATION = 0x000C;
        short CHATNAVIGATE = 0x000D;
        short CHAT = 0x000E;
        short DIRUSERSEARCH = 0x000F;
        short SERVERSTOREDBUDDYICON = 0x0010;
        short SERVER_SIDE_INFO = 0x0013;
        short ICQ_EXT = 0x0015;
        short AUTH = 0x0017;
        short BROADCAST = (short) 0x0085;
    }

    /**
     * Subtype codes only mean something together with a family, so several names here share a
     * value; for example KEEPALIVE, LOGIN_REQ, CLIENT_ONLINE, PARAM_REQ and PARAM_SET are all
     * 0x02.
     */
    public interface Subtype {

        short KEEPALIVE = 0x02;
        short LOGIN_REQ = 0x02;
        short LOGIN_RES = 0x03;

        short NEW_UIN_REQ = 0x04;
        short NEW_UIN_RES = 0x05;

        short CLIENT_ONLINE = 0x02;

        short SERVER_SUPPORTED_FAMILIES = 0x03;

        short SERVICE_SUPPORT_RES = 0x08;

        short PARAM_REQ = 0x02;
        short PARAM_SET = 0x02;

        short MESSAGING_PARAM_REQ = 0x04;

        short OWN_INFO_REQ = 0x0E;
        short OWN_INFO_RES = 0x0F;

        short RATE_LIMIT_INFO_REQ = 0x06;
        short RATE_LIMIT_INFO_RES = 0x07;

        short USER_INFO_SET = 0x04;

        short LOCAL_SSI_UP_TO_DATE = 0x0F;
        short SSI_EDIT_RES = 0x0E;

        short SERVER_SERVICES_VERSION_REQ = 0x17;
        short SERVER_SERVICES_VERSION_RES = 0x18;

        short SECURE_ID_REQ = 0x0A;
        short SECURE_ID_RES = 0x0B;

        short ERROR = 0x01;

        short USER_ONLINE = 0x0B;
        short USER_OFFLINE = 0x0C;
        short STATUS_SET = 0x1E;

        short CL_UPD = 0x05;
        short CL_REQ = 0x04;
        short CL_RES = 0x06;

        short MSG_SENT_THROUGH_SERVER = 0x07;

        short ICQ_EXT_ERROR = 0x01;
        short ICQ_EXT_METAINFO_REQ = 0x02;
        short ICQ_EXT_METAINFO_RES = 0x03;

        short MD5_AUTH_KEY_REQ = 0x06;
        short MD5_AUTH_KEY_RES = 0x07;
    }

    /**
     * No shown constructor sets hFlag or lFlag, so both stay 0 unless written elsewhere; on input,
     * a set 0x80 bit in hFlag makes SnackReader expect a length-prefixed preamble.
     */
    public static class Header {
        protected byte hFlag;
        protected byte lFlag;
        protected short family;
        protected short subtype;
        protected int request;

        public Header() {
        }

        public Header(short family, short subtype, int request) {
            this.family = family;
            this.subtype = subtype;
            this.request = request;
        }

        public short family() {
            return family;
        }

        public short subtype() {
            return subtype;
        }

        public byte hFlag() {
            return hFlag;
        }

        public byte lFlag() {
            return lFlag;
        }

        public int request() {
            return request;
        }
    }
}
