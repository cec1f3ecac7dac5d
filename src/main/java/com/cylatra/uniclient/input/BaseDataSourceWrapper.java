/*
 * Forwards every ByteDataSource call unchanged to the source given to wrap, so a subclass
 * overrides only the reads it changes. Until wrap is called base is null and every call throws
 * NullPointerException. wrap can be called again to point the same wrapper at another source.
 */
package com.cylatra.uniclient.input;

import java.nio.ByteOrder;

public class BaseDataSourceWrapper implements ByteDataSource {

    /**
     * Protected so subclasses can reach the underlying source directly, bypassing their own
     * overrides.
     */
    protected ByteDataSource base;

    public void wrap(ByteDataSource base)
    {
        this.base = base;
    }

    @Override
    public ByteOrder order(ByteOrder order)
    {
        return base.order(order);
    }

    @Override
    public void acquire(int length)
    {
        base.acquire(length);
    }

    @Override
    public void release()
    {
        base.release();
    }

    @Override
    public int available()
    {
        return base.available();
    }

    @Override
    public byte readByte()
    {
        return base.readByte();
    }

    @Override
    public byte[] readBytes(int length)
    {
        return base.readBytes(length);
    }

    @Override
    public void readBytes(byte[] bytes)
    {
        base.readBytes(bytes);
    }

    @Override
    public short readShort()
    {
        return base.readShort();
    }

    @Override
    public int readUnsignedShort()
    {
        return base.readUnsignedShort();
    }

    @Override
    public int readInt()
    {
        return base.readInt();
    }

    @Override
    public long readLong()
    {
        return base.readLong();
    }

    @Override
    public float readFloat()
    {
        return base.readFloat();
    }

    @Override
    public double readDouble()
    {
        return base.readDouble();
    }

    @Override
    public void skip(int amount)
    {
        base.skip(amount);
    }
}
