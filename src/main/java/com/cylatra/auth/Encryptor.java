package com.cylatra.auth;

import java.io.InputStream;
import java.io.OutputStream;

/** An encryptor interface that responsible for ciphering data */
public interface Encryptor {

    /** Encrypts the data with current key */
    byte[] encrypt(byte[] source);

    /** Decrypts the data with current key. */
    byte[] decrypt(byte[] dest);

    /** Sets a key that will be used by encryptor*/
    void setKey(byte[] key);

    /** True if no keys was setted */
    boolean isEmptyKey();

    /** Returns current key. */
    byte[] getKey();

    /**
     * Wraps a stream so that data read from it is decrypted with the current key.
     */
    InputStream getDecryptStream(InputStream inputStream);

    /**
     * Wraps a stream so that data written to it is encrypted with the current key.
     */
    OutputStream getEncryptStream(OutputStream outputStream);
}
