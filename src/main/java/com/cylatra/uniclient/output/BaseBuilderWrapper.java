/*
 * Forwards every PacketBuilder call unchanged to the builder given to wrap, so a subclass
 * overrides only the writes it changes. Until wrap is called base is null and every call throws
 * NullPointerException. wrap can be called again to point the same wrapper at another builder.
 */
package com.cylatra.uniclient.output;

import java.nio.ByteOrder;

public class BaseBuilderWrapper implements PacketBuilder {

    /**
     * Protected so subclasses can write to the underlying builder directly, bypassing their own
     * overrides.
     */
    protected PacketBuilder base;

    public void wrap(PacketBuilder base)
    {
        this.base = base;
    }

    @Override
    public ByteOrder order(ByteOrder order)
    {
        return base.order(order);
    }

    @Override
    public void putByte(int value)
    {
        base.putByte(value);
    }

    @Override
    public void putShort(int value)
    {
        base.putShort(value);
    }

    @Override
    public void putUnsignedShort(int value)
    {
        base.putUnsignedShort(value);
    }

    @Override
    public void putInt(int value)
    {
        base.putInt(value);
    }

    @Override
    public void putLong(long value)
    {
        base.putLong(value);
    }

    @Override
    public void putBytes(byte[] value)
    {
        base.putBytes(value);
    }

    @Override
    public void putFloat(float value)
    {
        base.putFloat(value);
    }

    @Override
    public void putDouble(double value)
    {
        base.putDouble(value);
    }

    @Override
    public void skip(int amount)
    {
        base.skip(amount);
    }

    @Override
    public void mark()
    {
        base.mark();
    }

    @Override
    public void rewind()
    {
        base.rewind();
    }

    @Override
    public void rewindWithMark()
    {
        base.rewindWithMark();
    }

    @Override
    public int distanceToMark()
    {
        return base.distanceToMark();
    }
}
