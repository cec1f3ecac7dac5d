package com.cylatra.profile;

import com.cylatra.auth.MD5;

import java.io.InputStream;
import java.io.OutputStream;

import org.jivesoftware.smack.util.Base64;

public abstract class ProfileStorage {
	abstract void load(InputStream in, Profile profile) throws ProfileNotLoadedException;
	abstract void save(OutputStream out, Profile profile) throws ProfileNotSavedException;

	/**
	 * Digests the name with MD5 and Base64-encodes the result, giving a fixed-length name; '/' becomes
	 * '_', as a private file's name holds no path separator.
	 * getBytes uses the platform charset, so non-ASCII names depend on it.
	 */
	public static String convertUsernameToFilename(String username) {
		byte[] usernameBytes = username.getBytes();
		usernameBytes = MD5.hash(usernameBytes);
		return Base64.encodeBytes(usernameBytes).replace('/', '_');
	}
}
