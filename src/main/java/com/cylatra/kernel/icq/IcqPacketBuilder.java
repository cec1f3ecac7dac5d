/*
 * Adds length-prefix helpers to the byte builder. Each put*Length marks the position and writes a
 * zero placeholder; the matching apply*Length measures what was written since the mark, rewinds to
 * it, writes the real length and returns to the end.
 */
package com.cylatra.kernel.icq;

import com.cylatra.uniclient.output.BaseBuilderWrapper;

import java.io.UnsupportedEncodingException;

public class IcqPacketBuilder extends BaseBuilderWrapper {

    public void putByteLength() {
        mark();
        putByte(0);
    }

    public void applyByteLength() {
        // distanceToMark includes the placeholder byte, so one is subtracted. For example, a
        // placeholder plus 5 payload bytes gives 6 - 1 = 5.
        int length = distanceToMark() - 1;
        rewindWithMark();
        putByte(length);
        rewind();
    }

    public void putShortLength() {
        mark();
        putShort(0);
    }

    public void applyShortLength() {
        // The two placeholder bytes are excluded, just as the single byte is in applyByteLength.
        int length = distanceToMark() - 2;
        rewindWithMark();
        putShort(length);
        rewind();
    }

    public void putIntLength() {
        mark();
        putInt(0);
    }

    public void applyIntLength() {
        int length = distanceToMark() - 4;
        rewindWithMark();
        putInt(length);
        rewind();
    }

    /**
     * A null string writes nothing, and an unsupported encoding writes nothing after printing the
     * stack trace.
     */
    public void putString(String string, String encoding) {
        if (string != null) {
            try {
                putBytes(string.getBytes(encoding));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
    }
}
