/*
 * Makes a key by passing MD5.hash the device id's bytes in the platform default charset, followed
 * by 16 fresh SecureRandom bytes; the random part makes each call's seed different.
 */
package com.cylatra.auth;

import org.jetbrains.annotations.NotNull;

import java.security.SecureRandom;

public class ImeiKeyGenerator implements KeyGenerator {
    
	private final String devId;
	
	public ImeiKeyGenerator(String devId) {
		this.devId = devId;
	}

	@NotNull
	public byte[] generate() {
		byte[] randomBytes = new byte[16];
		new SecureRandom().nextBytes(randomBytes);
		byte[] devIdBytes = devId.getBytes();
		byte[] seed = new byte[devIdBytes.length + randomBytes.length];
		System.arraycopy(devIdBytes, 0, seed, 0, devIdBytes.length);
		System.arraycopy(randomBytes, 0, seed, devIdBytes.length, randomBytes.length);
		return MD5.hash(seed);
	}
}
