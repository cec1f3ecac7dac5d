package com.cylatra.uniclient.output;

import com.cylatra.uniclient.Orderable;

/**
 * Typed writes; mark, rewind and rewindWithMark keep a stack of positions for length fields.
 */
public interface PacketBuilder extends Orderable {
    void putByte(int value);
    void putShort(int value);
    void putUnsignedShort(int value);
    void putInt(int value);
    void putLong(long value);
    void putBytes(byte[] value);
    void putFloat(float value);
    void putDouble(double value);
    void skip(int amount);
    /**
     * Pushes the current position on the stack; the rewind methods go back to a pushed position to
     * fill in a length field.
     */
    void mark();
    void rewind();
    void rewindWithMark();
    int distanceToMark();
}
