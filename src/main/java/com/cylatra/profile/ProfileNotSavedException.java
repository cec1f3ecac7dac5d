/*
 * Checked error wrapping the cause when a profile can't be written.
 */
package com.cylatra.profile;

public class ProfileNotSavedException extends Exception {
	public ProfileNotSavedException(Throwable e) {
		super(e);
	}
}
