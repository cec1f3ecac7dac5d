/*
 * Holds two fixed 16-byte identifiers as public static arrays; the class has no other state or
 * behavior.
 */
package com.cylatra.kernel.icq;

public class GUID {

    /**
     * Sixteen literal bytes. Every reader of the field gets the same array instance, not a copy.
     */
    public static final byte[] X_STATUS_MSG = { (byte) 0x3b, (byte) 0x60, (byte) 0xb3, (byte) 0xef,
                                                (byte) 0xd8, (byte) 0x2a, (byte) 0x6C, (byte) 0x45,
                                                (byte) 0xa4, (byte) 0xe0, (byte) 0x9c, (byte) 0x5a,
                                                (byte) 0x5e, (byte) 0x67, (byte) 0xe8, (byte) 0x65 };

    /**
     * Channel-2 messaging; peers that announce it are sent channel-2 messages.
     */
    public static final byte[] SERVER_RELAY = { (byte) 0x09, (byte) 0x46, (byte) 0x13, (byte) 0x49,
                                                (byte) 0x4c, (byte) 0x7f, (byte) 0x11, (byte) 0xd1,
                                                (byte) 0x82, (byte) 0x22, (byte) 0x44, (byte) 0x45,
                                                (byte) 0x53, (byte) 0x54, (byte) 0x00, (byte) 0x00 };

}
