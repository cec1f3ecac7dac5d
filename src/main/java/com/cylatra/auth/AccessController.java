/*
 * Decides whether the app counts as secure: always when no master password is assigned, otherwise
 * not after setUnsecured, not while the encryptor key is empty, and not once the recorded away
 * time exceeds the SECONDS_TO_LOCK preference.
 */
package com.cylatra.auth;

import com.cylatra.app.Application;
import com.cylatra.kernel.Preferences;

public class AccessController {
	private int userAwayTimeSec = -1;
	private boolean unsecured = false;
	
	public boolean isSecure() {
		boolean masterPasswordAssigned = Preferences.Booleans.MASTER_PASS_ASSIGNED.get(Application.instance(), false);
		if (!masterPasswordAssigned) {
			return true;
		}
		if (unsecured) {
			return false;
		}
		if (Application.instance().getAuthManager().getEncryptor().isEmptyKey()) {
			return false;
		}

		int userAbsenceThreshold = Preferences.Integers.SECONDS_TO_LOCK.get(Application.instance(), Integer.MAX_VALUE);
		// With a threshold of 30, an away time of 30 is still secure and 31 is not.
		return userAwayTimeSec <= userAbsenceThreshold;
	}
	
	public void setSecured() {
		userAwayTimeSec = -1;
		unsecured = false;
	}
	
	public void setUnsecured() {
		unsecured = true;
	}
	
	public void setUserAwayTimeSec(int userAwayTimeSec) {
		this.userAwayTimeSec = userAwayTimeSec;
	}
}
