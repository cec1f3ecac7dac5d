/*
 * Writes typed values into a ByteBuffer and keeps a stack of saved positions, so a length field
 * can be filled in once its body is written. The usual order is: mark, write a placeholder and the
 * body, measure with distanceToMark, call rewindWithMark to return to the placeholder, overwrite
 * it, then rewind to the end. With no buffer set, writes and mark or rewind calls do nothing and
 * distanceToMark returns 0.
 */
package com.cylatra.uniclient;

import com.cylatra.uniclient.output.PacketBuilder;
import com.cylatra.uniclient.utils.FixedIntStack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.Nullable;

class ByteBufferPacketBuilder implements PacketBuilder {

    private final FixedIntStack positions = new FixedIntStack(20);
    @Nullable
    private ByteBuffer buffer;

    @Override
    public ByteOrder order(ByteOrder order)
    {
        final ByteOrder oldOrder;
        if (buffer != null) {
            oldOrder = buffer.order();
            buffer.order(order);
        } else {
            // default
            oldOrder = ByteOrder.BIG_ENDIAN;
        }
        return oldOrder;
    }

    /**
     * The saved positions are dropped because they are offsets into the previous buffer.
     */
    public void setBuffer(@Nullable ByteBuffer buffer)
    {
        this.buffer = buffer;
        positions.clear();
    }

    @Override
    public void putByte(int value)
    {
        if (buffer != null) {
            buffer.put((byte)value);
        }
    }

    @Override
    public void putShort(int value)
    {
        if (buffer != null) {
            buffer.putShort((short)value);
        }
    }

    @Override
    public void putUnsignedShort(int value)
    {
        if (buffer != null) {
            // The mask keeps the low 16 bits, so 65534 is written as the bytes of short -2.
            buffer.putShort((short)(value & 0xFFFF));
        }
    }

    @Override
    public void putInt(int value)
    {
        if (buffer != null) {
            buffer.putInt(value);
        }
    }

    @Override
    public void putLong(long value)
    {
        if (buffer != null) {
            buffer.putLong(value);
        }
    }

    @Override
    public void putBytes(byte[] value)
    {
        if (buffer != null) {
            buffer.put(value);
        }
    }

    @Override
    public void putFloat(float value)
    {
        if (buffer != null) {
            buffer.putFloat(value);
        }
    }

    @Override
    public void putDouble(double value)
    {
        if (buffer != null) {
            buffer.putDouble(value);
        }
    }

    /**
     * Pads with zero bytes rather than just moving the position, so the skipped space holds zeros.
     */
    @Override
    public void skip(int amount)
    {
        if (buffer != null) {
            for (int i = 0; i < amount; i++) {
                buffer.put((byte)0);
            }
        }
    }

    @Override
    public void mark()
    {
        if (buffer != null) {
            positions.push(buffer.position());
        }
    }

    @Override
    public void rewind()
    {
        if (buffer != null) {
            // Pops the latest mark, so each rewind needs its own earlier mark.
            buffer.position(positions.pop());
        }
    }

    @Override
    public void rewindWithMark()
    {
        if (buffer != null) {
            // For example, with a mark at 10 and the body written to 30, this moves to 10 and
            // pushes 30, so a later rewind returns to the end.
            int oldPos = buffer.position();
            buffer.position(positions.pop());
            positions.push(oldPos);
        }
    }

    @Override
    public int distanceToMark()
    {
        int dist = 0;
        if (buffer != null) {
            // peek leaves the mark in place. A mark at 10 and position 30 give 20.
            int markPos = positions.peek();
            dist = buffer.position() - markPos;
        }
        return dist;
    }
}
