/*
 * Makes a 16-byte key by taking the MD5 of a random UUID string whose first byte is replaced with
 * the clock's low byte.
 */
package com.cylatra.auth;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public class UuidKeyGenerator implements KeyGenerator {

    @NotNull
    @Override
    public byte[] generate() {
        final String uid = UUID.randomUUID().toString();
        final byte b = (byte) ((System.nanoTime() & 0xFF));
        final byte[] bytes = uid.getBytes();
        bytes[0] = b;
        return MD5.hash(bytes);
    }
}
