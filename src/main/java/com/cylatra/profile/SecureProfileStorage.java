/*
 * Wraps another ProfileStorage, handing it an encrypting stream on save and a decrypting stream on
 * load, so the inner format is stored encrypted.
 */
package com.cylatra.profile;

import com.cylatra.auth.Encryptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SecureProfileStorage extends ProfileStorage {
	private ProfileStorage wrappedStorage;
	private Encryptor encryptor;
	
	public SecureProfileStorage(ProfileStorage wrappedStorage, Encryptor encryptor) {
		this.wrappedStorage = wrappedStorage;
		this.encryptor = encryptor;
	}

	@Override
	public void save(OutputStream out, Profile profile) throws ProfileNotSavedException {
		// The wrapper is closed only after the inner save has written everything; a close failure
		// becomes ProfileNotSavedException.
		out = encryptor.getEncryptStream(out);
		wrappedStorage.save(out, profile);
		try {
			out.close();
		} catch (IOException e) {
			throw new ProfileNotSavedException(e);
		}
	}

	@Override
	public void load(InputStream in, Profile profile) throws ProfileNotLoadedException {
		in = encryptor.getDecryptStream(in);
		wrappedStorage.load(in, profile);
		try {
			in.close();
		} catch (IOException e) {
			throw new ProfileNotLoadedException(e);
		}
	}

}
