/*
 * Parses the FLAP header of an incoming frame and hands its payload to the reader mapped for the
 * frame's channel. Unmapped channels fall back to IntermappedReader's default reader.
 */
package com.cylatra.kernel.icq;

import com.cylatra.uniclient.exceptions.BadPacketException;

public class FlapReader extends IntermappedReader {

    private final IcqProtocol protocol;

    public FlapReader(IcqProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void read(IcqDataSource source) {
        // Any other first byte aborts with BadPacketException before the rest of the header is
        // consumed.
        if (source.readByte() != (byte) 0x2A) {
            throw new BadPacketException("Not a Flap");
        }
        byte channel = source.readByte();
        // The peer's number is passed on, but the protocol adopts it only while it has no counter
        // of its own.
        protocol.onSequenceNumberRead(source.readUnsignedShort());
        int tail = source.readUnsignedShort();

        source.acquire(tail);
        findReader(channel).read(source);
        source.release();
    }
}
