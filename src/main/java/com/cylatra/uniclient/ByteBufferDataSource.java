/*
 * Reads typed values from a ByteBuffer while keeping a stack of nested regions. A parser can
 * acquire a length-delimited part, read inside it, and release it to skip whatever it left unread.
 * setBuffer pushes the whole buffer as the bottom region, acquire narrows the buffer's limit to a
 * new region, and release pops back to the enclosing one. Read failures, whether from running past
 * the current limit or from having no buffer, surface as NoMoreDataException.
 */
package com.cylatra.uniclient;

import com.cylatra.uniclient.exceptions.BadPacketException;
import com.cylatra.uniclient.exceptions.NoMoreDataException;
import com.cylatra.uniclient.input.ByteDataSource;
import com.cylatra.uniclient.utils.FixedIntStack;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.jetbrains.annotations.Nullable;

class ByteBufferDataSource implements ByteDataSource {

    /**
     * These are parallel stacks: entry i of positions and of lengths describe the same region,
     * with the innermost acquired region on top.
     */
    private final FixedIntStack positions = new FixedIntStack(20);
    private final FixedIntStack lengths = new FixedIntStack(20);
    @Nullable
    private ByteBuffer buffer;

    public static ByteBufferDataSource wrap(byte[] bytes)
    {
        ByteBufferDataSource dataSource = new ByteBufferDataSource();
        dataSource.setBuffer(ByteBuffer.wrap(bytes));
        return dataSource;
    }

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

    @Override
    public void acquire(int length) throws NoMoreDataException
    {
        if (buffer == null) {
            throw new NullPointerException("Buffer must be set");
        }
        if (length < 0) {
            throw new BadPacketException(String.format("Cannot acquire %d bytes", length));
        }
        // available() counts only up to the current limit, so a nested region can never reach past
        // its parent's end.
        if (length > available()) {
            throw new NoMoreDataException(String.format("Cannot acquire %d bytes, only %d available", length, available()));
        }
        // For example, at position 4 with 10 bytes left, acquire(6) pushes 4 and 6 and sets the
        // limit to 10.
        positions.push(buffer.position());
        lengths.push(length);
        buffer.limit(buffer.position() + length);
    }

    @Override
    public void release() throws NoMoreDataException
    {
        if (buffer == null) {
            throw new NullPointerException("Buffer must be set");
        }
        // The bottom entry is the base region from setBuffer and is never popped here.
        if (positions.size() > 1) {
            final int position = positions.pop();
            final int length = lengths.pop();
            // Unread bytes are skipped while the limit is still this region's end, so the skip
            // lands exactly there. For example, region 4+6 read up to position 6 skips 4 bytes to
            // reach 10.
            if (buffer.position() < position + length) {
                skip(position + length - buffer.position());
            }
            // Widening the limit must follow the pop, because peek now sees the parent region.
            buffer.limit(positions.peek() + lengths.peek());
        } else {
            throw new IllegalStateException("Cannot release so much");
        }
    }

    public void resetAcquired()
    {
        // Consumes all nested regions, leaving the position at the end of the outermost acquired
        // one rather than rewinding.
        while (positions.size() > 1) {
            release();
        }
    }

    public void revert()
    {
        // Unlike resetAcquired, this goes back to where the base region starts, so everything read
        // since setBuffer can be read again.
        if (buffer != null) {
            while (positions.size() > 1) {
                release();
            }
            // The base region stays, so it can be acquired in and reverted to again.
            buffer.limit(positions.peek() + lengths.peek());
            buffer.position(positions.peek());
        }
    }

    public void setBuffer(@Nullable ByteBuffer buffer)
    {
        this.buffer = buffer;
        positions.clear();
        lengths.clear();
        // A null buffer leaves both stacks empty. Otherwise all remaining bytes become the base
        // region that release and revert rely on.
        if (buffer != null) {
            acquire(buffer.remaining());
        }
    }

    @Override
    public int available()
    {
        return buffer != null ? buffer.remaining() : 0;
    }

    @Override
    public byte readByte() throws NoMoreDataException
    {
        // The read is bounded by the current region's limit. Underflow there, and the
        // NullPointerException from a missing buffer, are both rethrown as NoMoreDataException;
        // the read methods below follow the same pattern.
        try {
            return buffer.get();
        }
        catch (BufferUnderflowException ex) {
            throw new NoMoreDataException(ex);
        }
        catch (NullPointerException ex) {
            throw new NoMoreDataException(ex);
        }
    }

    @Override
    public byte[] readBytes(int length) throws NoMoreDataException
    {
        // Allocates exactly length bytes and fills them all, so too few available bytes raise
        // NoMoreDataException rather than returning a short array.
        byte[] result = new byte[length];
        readBytes(result);
        return result;
    }

    @Override
    public void readBytes(byte[] bytes) throws NoMoreDataException
    {
        try {
            buffer.get(bytes);
        }
        catch (BufferUnderflowException ex) {
            throw new NoMoreDataException(ex);
        }
        catch (NullPointerException ex) {
            throw new NoMoreDataException(ex);
        }
    }

    @Override
    public short readShort() throws NoMoreDataException
    {
        try {
            // Multi-byte reads use whatever order was last set through order().
            return buffer.getShort();
        }
        catch (BufferUnderflowException ex) {
            throw new NoMoreDataException(ex);
        }
        catch (NullPointerException ex) {
            throw new NoMoreDataException(ex);
        }
    }

    @Override
    public int readUnsignedShort() throws NoMoreDataException
    {
        try {
            // Masking widens the signed short to 0..65535. For example, big-endian bytes FF FE
            // read as -2 become 65534.
            return buffer.getShort() & 0xFFFF;
        }
        catch (BufferUnderflowException ex) {
            throw new NoMoreDataException(ex);
        }
        catch (NullPointerException ex) {
            throw new NoMoreDataException(ex);
        }
    }

    @Override
    public int readInt() throws NoMoreDataException
    {
        try {
            return buffer.getInt();
        }
        catch (BufferUnderflowException ex) {
            throw new NoMoreDataException(ex);
        }
        catch (NullPointerException ex) {
            throw new NoMoreDataException(ex);
        }
    }

    @Override
    public long readLong() throws NoMoreDataException
    {
        try {
            return buffer.getLong();
        }
        catch (BufferUnderflowException ex) {
            throw new NoMoreDataException(ex);
        }
        catch (NullPointerException ex) {
            throw new NoMoreDataException(ex);
        }
    }

    @Override
    public float readFloat() throws NoMoreDataException
    {
        try {
            return buffer.getFloat();
        }
        catch (BufferUnderflowException ex) {
            throw new NoMoreDataException(ex);
        }
        catch (NullPointerException ex) {
            throw new NoMoreDataException(ex);
        }
    }

    @Override
    public double readDouble() throws NoMoreDataException
    {
        try {
            return buffer.getDouble();
        }
        catch (BufferUnderflowException ex) {
            throw new NoMoreDataException(ex);
        }
        catch (NullPointerException ex) {
            throw new NoMoreDataException(ex);
        }
    }

    @Override
    public void skip(int amount) throws NoMoreDataException
    {
        // Reads one byte at a time, so skipping past the limit throws only after the position has
        // reached the limit.
        for (int i = 0; i < amount; i++) {
            try {
                buffer.get();
            }
            catch (BufferUnderflowException ex) {
                throw new NoMoreDataException(ex);
            }
            catch (NullPointerException ex) {
                throw new NoMoreDataException(ex);
            }
        }
    }
}
