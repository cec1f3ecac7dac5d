/*
 * Encodes bytes by XOR with a key held in a static field, after a two-byte header holding the
 * algorithm version and the key version. It decodes whole arrays or a stream. makeKeyTest and
 * keyTest let a stored ciphertext of a fixed phrase check whether a candidate key matches. Because
 * the key is static, setKey on any instance changes it for all instances and for open streams.
 */
package com.cylatra.kernel;

import java.io.IOException;
import java.io.InputStream;

import org.jivesoftware.smack.util.Base64;

@Deprecated
public class EncryptionManager {
	private static final int OFFSET = 2;
	private static byte[] key;
	private static byte VERSION = 0;
	private static byte KEY_VERSION = 0;
	private static String KEY_TEST = "Homo proponit, sed deus disponit";
	private boolean validKey = false;

	public boolean isValidKey() {
		return validKey;
	}

	public void setValidKey(boolean b) {
		validKey = b;
	}

	public void setKey(byte[] key) {
		EncryptionManager.key = key;
	}

	/**
	 * Swaps the candidate key into the shared field, decrypts, then restores the previous key
	 * before comparing.
	 */
	public boolean keyTest(String enctrypted, byte[] key) {

		byte[] temp = EncryptionManager.key;
		EncryptionManager.key = key;

		byte[] decrypted = decrypt(Base64.decode(enctrypted));
		String decryptedString = new String(decrypted);

		EncryptionManager.key = temp;

		return decryptedString.equals(KEY_TEST);
	}

	public String makeKeyTest() {
		return Base64.encodeBytes(encrypt(KEY_TEST.getBytes()));
	}

	public void setDefaultKey() {
		key = "alpha".getBytes();
	}

	public byte[] encrypt(byte[] message) {
		if (key == null)
			throw new IllegalStateException("Key not assigned");
		// Example: with a 5-byte key, message byte 7 is XORed with key[2] and stored at data[9],
		// after the header.
		byte[] data = new byte[message.length + 2];
		data[0] = VERSION;
		data[1] = KEY_VERSION;
		for (int i = 0; i < message.length; i++) {
			data[i + 2] = (byte) (message[i] ^ key[i % key.length]);
		}
		return data;
	}

	public byte[] decrypt(byte[] message) {
		if (key == null)
			throw new IllegalStateException("Key not assigned");
		if (message.length < 2)
			throw new IllegalArgumentException("Not enough data to decrypt");
		byte ver = message[0];
		if (ver < VERSION)
			throw new IllegalArgumentException("Algorithm version from future");
		ver = message[1];
		if (ver < KEY_VERSION)
			throw new IllegalArgumentException("Key version from future");
		byte[] data = new byte[message.length - 2];
		// A header with any other version yields a zero-filled array of the payload length.
		if (message[0] == VERSION)
			for (int i = 0; i < message.length - 2; i++)
				data[i] = (byte) (message[i + 2] ^ key[i % key.length]);
		return data;
	}

	public static InputStream createDecryptStream(InputStream stream) {
		if (key == null)
			throw new IllegalStateException("Key not assigned");
		return new DecryptStream(stream);
	}

	private static class DecryptStream extends InputStream {
		private InputStream is;
		private int version;
		private int keyVersion;
		private int bytesLoaded = 0;

		private DecryptStream(InputStream stream) {
			this.is = stream;
		}

		@Override
		public synchronized int read() throws IOException {
			int res = -1;
			int data = 0;
			// bytesLoaded also counts the two header bytes, so subtracting OFFSET gives the same
			// payload index that decrypt uses.
			if (bytesLoaded < OFFSET) {
				version = is.read();
				if (version == -1)
					throw new IllegalArgumentException("Not enough data to decrypt");
				keyVersion = is.read();
				if (keyVersion == -1)
					throw new IllegalArgumentException("Not enough data to decrypt");
				bytesLoaded += OFFSET;
			}
			data = is.read();
			if (data < 0)
				res = -1;
			else {
				// Masking keeps the result in 0..255, so -1 stays reserved for end of stream.
				res = (data ^ key[(bytesLoaded - OFFSET) % key.length]) & 0xFF;
				bytesLoaded++;
			}
			return res;
		}
	}
}
