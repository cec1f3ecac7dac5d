/*
 * A pass-through Encryptor: data and streams come back exactly as given, so nothing is ciphered.
 */
package com.cylatra.app;

import com.cylatra.auth.Encryptor;

import java.io.InputStream;
import java.io.OutputStream;

public class MockEncryptor implements Encryptor {
    @Override
    public byte[] encrypt(byte[] data) {
        return data;
    }

    @Override
    public byte[] decrypt(byte[] data) {
        return data;
    }

    /**
     * The key is thrown away, so isEmptyKey keeps reporting true and getKey returns a new
     * zero-length array.
     */
    @Override
    public void setKey(byte[] key) {

    }

    @Override
    public boolean isEmptyKey() {
        return true;
    }

    @Override
    public byte[] getKey() {
        return new byte[0];
    }

    @Override
    public InputStream getDecryptStream(InputStream inputStream) {
        return inputStream;
    }

    @Override
    public OutputStream getEncryptStream(OutputStream outputStream) {
        return outputStream;
    }
}
