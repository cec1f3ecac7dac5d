/*
 * MD5 digest helpers plus two encoders that give lowercase hex; if MessageDigest has no MD5, an
 * IllegalStateException is thrown.
 */
package com.cylatra.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * Feeds the arrays in order, so hash(a, b) equals the digest of a followed by b. A call with a
     * single array picks the overload below.
     */
    public static byte[] hash(byte[]... data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (final byte[] bytes : data) {
                digest.update(bytes);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No MD5 digest in system", e);
        }
    }

    public static byte[] hash(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No MD5 digest in system", e);
        }
    }

    /**
     * Writes the high nibble and then the low one, so 0xAB becomes ab. The & 0x0F clears the sign
     * bits that >> copies in for negative bytes.
     */
    public static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder(data.length * 2);

        for (byte b : data) {
            buf.append(convertToHexDigit((byte) ((b >> 4) & 0x0F)));
            buf.append(convertToHexDigit((byte) (b & 0x0F)));
        }

        return buf.toString();
    }

    private static char convertToHexDigit(byte b) {
        if ((b >= 0) && (b <= 9)) {
            return (char) (b + '0');
        } else if ((b >= 10) && (b <= 15)) {
            return (char) (b + 'a' - 10);
        } else {
            throw new IllegalArgumentException("Unexpected byte " + b);
        }
    }

    static final char[] HEX_CHAR_TABLE = {
           '0', '1', '2', '3', '4', '5',
           '6', '7', '8', '9', 'a', 'b',
           'c', 'd', 'e', 'f'
    };

    /**
     * Gives the same text as convertToHex but returns null for null input. b & 0xFF maps a byte
     * into 0..255; for example, -1 becomes 255 and yields ff.
     */
    public static String getHexString(byte[] raw) {
        if (raw == null) {
            return null;
        }

        final char[] hex = new char[2*raw.length];

        int index = 0;
        for (byte b : raw) {
            int v = b & 0xFF;

            hex[index++] = HEX_CHAR_TABLE[v >>> 4];
            hex[index++] = HEX_CHAR_TABLE[v & 0x0F];
        }

        return new String(hex);
    }
}
