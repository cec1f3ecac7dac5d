/*
 * Counts the bytes a packet would take by accepting the same builder calls as a real write without
 * storing anything. It keeps a current position and the highest position reached, so rewinding to
 * patch an earlier field does not shrink the total. clear resets it between packets.
 */
package com.cylatra.uniclient;

import com.cylatra.uniclient.output.PacketBuilder;
import com.cylatra.uniclient.utils.FixedIntStack;

import java.nio.ByteOrder;

class PacketLengthCounter implements PacketBuilder {

    private int position;
    /**
     * For example: mark at 0, putShort to 2, putInt to 6, rewind to 0, putShort to 2. maxPosition
     * stays 6.
     */
    private int maxPosition;
    private final FixedIntStack positions = new FixedIntStack(20);

    @Override
    public ByteOrder order(ByteOrder order)
    {
        // ignore
        return ByteOrder.BIG_ENDIAN;
    }

    public void clear()
    {
        position = 0;
        maxPosition = 0;
        positions.clear();
    }

    public int getMaxPosition()
    {
        return maxPosition;
    }

    @Override
    public void putByte(int value)
    {
        ++position;
        updateMaximum();
    }

    @Override
    public void putShort(int value)
    {
        position += 2;
        updateMaximum();
    }

    @Override
    public void putUnsignedShort(int value)
    {
        putShort(value);
    }

    @Override
    public void putInt(int value)
    {
        position += 4;
        updateMaximum();
    }

    @Override
    public void putLong(long value)
    {
        position += 8;
        updateMaximum();
    }

    @Override
    public void putBytes(byte[] value)
    {
        // A null array counts as zero bytes.
        position += (value != null) ? 1 * value.length : 0;
        updateMaximum();
    }

    @Override
    public void putFloat(float value)
    {
        position += 4;
        updateMaximum();
    }

    @Override
    public void putDouble(double value)
    {
        position += 8;
        updateMaximum();
    }

    @Override
    public void skip(int amount)
    {
        position += amount;
        updateMaximum();
    }

    @Override
    public void mark()
    {
        positions.push(position);
    }

    @Override
    public void rewind()
    {
        position = positions.pop();
    }

    @Override
    public void rewindWithMark()
    {
        int oldPos = position;
        // Returns to the mark and saves the current end, so a later rewind comes back to it,
        // matching the buffer-backed builder.
        position = positions.pop();
        positions.push(oldPos);
    }

    @Override
    public int distanceToMark()
    {
        int markPos = positions.peek();
        return position - markPos;
    }

    private void updateMaximum()
    {
        if (position > maxPosition) {
            maxPosition = position;
        }
    }
}
