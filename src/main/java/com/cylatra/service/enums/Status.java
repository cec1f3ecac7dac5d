/*
 * Presence states with their label resource ids; profiles store them by ordinal, so the order of
 * constants matters.
 */
package com.cylatra.service.enums;

import com.cylatra.R;

public enum Status {
	ONLINE(R.string.online), 
	OFFLINE(R.string.offline), 
	READY_TO_TALK(R.string.readyToTalk), 
	AWAY(R.string.away), 
	
	;
	private Status(int nameId) {
		this.nameId = nameId;
	}
	
	public int nameId;
	
}
