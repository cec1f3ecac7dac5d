/*
 * Base for outgoing type-length-value entries. build writes the 16-bit type, then the subclass
 * body from buildTlvBody, and wraps the body in a 16-bit length for every type except 0. Type and
 * IcqExt collect the numeric codes used when constructing TLVs and extension requests.
 */
package com.cylatra.kernel.icq;

public abstract class Tlv {

    private final int type;

    public Tlv(int type) {
        this.type = type;
    }

    /**
     * Type 0 is the only value that suppresses the length field.
     */
    private boolean writeLength() {
        return type != 0;
    }

    public void build(IcqPacketBuilder builder) {
        builder.putShort(type);
        boolean applyLength = writeLength();
        // putShortLength opens the length before the body and applyShortLength closes it after, so
        // the value is the body size; a type-0 entry is just two zero bytes followed by the raw
        // body.
        if (applyLength)
            builder.putShortLength();
        buildTlvBody(builder);
        if (applyLength)
            builder.applyShortLength();
    }

    /**
     * Subclasses write only the value bytes; build handles the type and the length.
     */
    public abstract void buildTlvBody(IcqPacketBuilder builder);

    public interface Type {

        short NULL = 0x0000;
        short SCREEN_NAME = 0x0001;
        short AUTH_COOKIE = 0x0006;
        short RECONNECT_ADDRESS = 0x0005;
        short CHANGEPASSWORD = 0x0054;
        short ERRORDESCRIPTIONURL = 0x0004;
        short ERRORSUBCODE = 0x0008;
        short EVIL = 0x008E;
        short DISCONNECTREASON = 0x0009;
        short RECONNECTHOST = 0x000A;
        short URL = 0x000B;
        short DEBUGDATA = 0x000C;
        short CLIENTCOUNTRY = 0x000E;
        short SERVICEID = 0x000D;
        short CLIENTIDENTITY = 0x0003;
        short CLIENTIDLE = 0x000F;
        short CLIENTLANGUAGE = 0x000F;
        short CLIENTMINORVERSION = 0x0018;
        short CLIENTMAJORVERSION = 0x0017;
        short CLIENTBUILDNUMBER = 0x001A;
        short CLIENTLESSERVERSION = 0x0019;
        short CLIENTID = 0x0016;

        short DISTRIBUTIONNUMBER = 0x0014;
        short USEREMAIL = 0x0011;
        short OLDPASSWORD = 0x0012;
        short NEWPASSWORD = 0x0002;
        short PASSWORD_HASH = 0x0025;
        short REGISTRATIONSTATUS = 0x0013;
        short SCRIPT = 0x0010;
        short SNACVERSION = 0x0007;
        short PERSONALTEXT = 0x0015;
        short DCINFO = 0x000C;
        short LATESTBETABUILDNUMBER = 0x0040;
        short LATESTBETAVERSION = 0x0043;
        short LATESTBETAINSTALLURL = 0x0041;
        short LATESTBETAINFOURL = 0x0042;
        short LATESTRELEASEBUILDNUMBER = 0x0044;
        short LATESTRELEASEINFOURL = 0x0046;
        short LATESTRELEASEVERSION = 0x0047;
        short LATESTRELEASEINSTALLURL = 0x0045;
        short BETADIGESTSIGNATURE = 0x0048;
        short RELEASEDIGESTSIGNATURE = 0x0049;
    }

    /**
     * Codes for ICQ extension commands and subcommands, kept apart from the TLV types above.
     */
    public interface IcqExt {
        short COMMAND_METADATA_REQ = 0x07d0;

        short SUBCOMMAND_SEARCH_BY_UIN_WITH_TLV = 0x0569;

        short COMMAND_GET_OFFLINE_MESSAGES = 0x003c;
        short COMMAND_OFFLINE_MESSAGE = 0x0041;
        short COMMAND_DELETE_OFFLINE_MESSAGES = 0x003e;
    }
}
