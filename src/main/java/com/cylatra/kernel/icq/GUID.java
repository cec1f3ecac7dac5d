package com.cylatra.kernel.icq;

public class GUID {

    /**
     * Sixteen-byte capability identifier, kept as a raw byte array.
     */
    public static final byte[] X_STATUS_MSG = { (byte) 0x3b, (byte) 0x60, (byte) 0xb3, (byte) 0xef,
                                                (byte) 0xd8, (byte) 0x2a, (byte) 0x6C, (byte) 0x45,
                                                (byte) 0xa4, (byte) 0xe0, (byte) 0x9c, (byte) 0x5a,
                                                (byte) 0x5e, (byte) 0x67, (byte) 0xe8, (byte) 0x65 };

}
