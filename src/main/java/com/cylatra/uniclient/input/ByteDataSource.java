package com.cylatra.uniclient.input;

import com.cylatra.uniclient.Orderable;

/**
 * Typed reads with nested acquired regions; a short read throws NoMoreDataException.
 */
public interface ByteDataSource extends Orderable {
    /**
     * acquire opens a nested region of length bytes, and release closes the innermost open region.
     */
    void acquire(int length);
    void release();
    int available();
    byte readByte();
    byte[] readBytes(int length);
    void readBytes(byte[] bytes);
    short readShort();
    int readUnsignedShort();
    int readInt();
    long readLong();
    float readFloat();
    double readDouble();
    void skip(int amount);
}
