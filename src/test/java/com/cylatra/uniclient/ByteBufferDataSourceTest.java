/*
 * Checks that a ByteBufferDataSource given a buffer already at position 1 takes that position as
 * its start: after acquiring 2, two reverts in a row both go back there, so the reads give 2 and
 * then, after release, 3.
 */
package com.cylatra.uniclient;

import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;

public class ByteBufferDataSourceTest {

    @Test
    public void aBufferSetPastItsStartCanBeRevertedToMoreThanOnce() {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {1, 2, 3, 4});
        buffer.position(1);
        ByteBufferDataSource source = new ByteBufferDataSource();
        source.setBuffer(buffer);
        source.acquire(2);
        source.revert();
        source.revert();
        source.acquire(1);
        assertEquals(2, source.readByte());
        source.release();
        assertEquals(3, source.readByte());
    }
}
