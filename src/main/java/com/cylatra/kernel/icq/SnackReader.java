/*
 * Reads an incoming SNAC header and stores it on the source. It then skips an optional preamble
 * and hands the remaining bytes to the reader registered under the combined family and subtype id.
 */
package com.cylatra.kernel.icq;

public class SnackReader extends IntermappedReader {

    @Override
    public void read(IcqDataSource source) {
        short service = source.readShort();
        short subtype = source.readShort();
        byte hFlag = source.readByte();
        byte lFlag = source.readByte();
        int request = source.readInt();
        source.setSnackInfo(service, subtype, hFlag, lFlag, request);

        if (source.available() > 0) {
            if ((hFlag & 0x80) > 0) {
                // length-prefixed block preceding the snac data
                int preambleLength = source.readShort();
                source.skip(preambleLength);
            }
            source.acquire(source.available());
            findReader(id(service, subtype)).read(source);
            source.release();
        }
    }

    /**
     * Family goes in the high 16 bits and subtype in the low 16, masked so that a negative subtype
     * cannot spill upward; family 0x0015 with subtype 0x03 gives 0x00150003.
     */
    public static int id(short family, short subtype) {
        return family << 16 & ~0xffff | (0xffff & subtype);
    }
}
