/*
 * Encrypts and decrypts byte arrays and streams with AES, using one raw key that callers set
 * first. Each operation builds a fresh Cipher from the current key, so no cipher state is shared
 * between calls and a key change takes effect at once. Encryption failures become
 * IllegalStateException, while a failed decryption gives an empty array.
 */
package com.cylatra.auth;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/** AES with the 16-byte keys that AuthManager makes. */
public class AesEncryptor implements Encryptor {

    /**
     * No IV is involved, so getCipher needs only the key. Padding lets input of any length be
     * encrypted; for example, 20 bytes become 32.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Must be set before any cipher is built, since SecretKeySpec is created from it on every
     * call.
     */
    private byte[] key;

    @Override
    public byte[] encrypt(byte[] source) {
        try {
            return getCipher(Cipher.ENCRYPT_MODE).doFinal(source);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Data that this key did not encrypt gives an empty array. */
    @Override
    public byte[] decrypt(byte[] dest) {
        try {
            return getCipher(Cipher.DECRYPT_MODE).doFinal(dest);
        } catch (GeneralSecurityException e) {
            // Covers a wrong key or bad padding; the empty result is the only signal of failure.
            return new byte[0];
        }
    }

    @Override
    public void setKey(byte[] key) {
        this.key = key;
    }

    @Override
    public boolean isEmptyKey() {
        return key == null || key.length == 0;
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    @Override
    public InputStream getDecryptStream(InputStream inputStream) {
        return new CipherInputStream(inputStream, getStreamCipher(Cipher.DECRYPT_MODE));
    }

    @Override
    public OutputStream getEncryptStream(OutputStream outputStream) {
        return new CipherOutputStream(outputStream, getStreamCipher(Cipher.ENCRYPT_MODE));
    }

    /**
     * Stream wrappers cannot throw checked exceptions, so cipher setup failures are rethrown
     * unchecked.
     */
    private Cipher getStreamCipher(int mode) {
        try {
            return getCipher(mode);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher getCipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }
}
