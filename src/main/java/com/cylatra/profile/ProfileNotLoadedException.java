/*
 * Checked error raised when a stored profile can't be read or parsed.
 */
package com.cylatra.profile;

public class ProfileNotLoadedException extends Exception {
	public ProfileNotLoadedException(String message) {
		super(message);
	}
	public ProfileNotLoadedException(Throwable e) {
		super(e);
	}
}
