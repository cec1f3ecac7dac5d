/*
 * An input wrapper for ICQ parsing that adds string readers and a mutable SNAC header slot. The
 * snack header is a single object that setSnackInfo overwrites, so it describes only the most
 * recently recorded SNAC.
 */
package com.cylatra.kernel.icq;

import com.cylatra.uniclient.input.BaseDataSourceWrapper;

import java.io.UnsupportedEncodingException;

class IcqDataSource extends BaseDataSourceWrapper {

    public final Snac.Header snack = new Snac.Header();

    public void setSnackInfo(short family, short subType, byte hFlag, byte lFlag,
                             int request) {
        snack.family = family;
        snack.subtype = subType;
        snack.hFlag = hFlag;
        snack.lFlag = lFlag;
        snack.request = request;
    }

    /**
     * A two-byte unsigned length comes first; for example, 00 03 is followed by three bytes of
     * text.
     */
    public String readUtf8String() {
        return readUtf8String(readUnsignedShort());
    }

    /**
     * Everything still available is consumed as one UTF-8 string.
     */
    public String readWholeUtf8String() {
        return readUtf8String(available());
    }

    public String readUtf8String(int length) {
        return readString(length, "UTF-8");
    }

    /**
     * Both string readers above end here; the charset is given by name.
     */
    public String readString(int length, String encoding) {
        String result;
        try {
            result = new String(readBytes(length), 0, length, encoding);
        } catch (UnsupportedEncodingException ex) {
            result = new String(readBytes(length), 0, length);
        }
        return result;
    }
}
