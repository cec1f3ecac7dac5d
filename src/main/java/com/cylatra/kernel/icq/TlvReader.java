/*
 * Reads consecutive TLVs until the source is empty or maxTlvs entries are done. Each one is an
 * unsigned 16-bit type and length, and exactly that many acquired bytes go to the reader mapped
 * for the type.
 */
package com.cylatra.kernel.icq;

public class TlvReader extends IntermappedReader {

    protected int maxTlvs = Integer.MAX_VALUE;

    @Override
    public void read(IcqDataSource source) {
        for (int i = 0; i < maxTlvs && source.available() > 0; i++) {
            int type = source.readUnsignedShort();
            int tlvTail = source.readUnsignedShort();
            source.acquire(tlvTail);
            findReader(type).read(source);
            source.release();
        }
    }
}
