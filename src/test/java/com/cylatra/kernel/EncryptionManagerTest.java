/*
 * Round-trips four bytes, two of them with the high bit set, through encrypt and
 * createDecryptStream under the same key and expects them back unchanged.
 */
package com.cylatra.kernel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class EncryptionManagerTest {

    @Test
    public void decryptStreamReadsBytesOf0x80AndAbove() throws Exception {
        EncryptionManager manager = new EncryptionManager();
        manager.setKey("secret".getBytes());
        byte[] plain = { 'a', (byte) 0xFF, (byte) 0xC3, 'b' };
        InputStream stream = EncryptionManager.createDecryptStream(new ByteArrayInputStream(manager.encrypt(plain)));
        assertArrayEquals(plain, stream.readAllBytes());
    }
}
