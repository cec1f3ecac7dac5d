/*
 * Lists the supported account types, each pairing a string resource id with the presence statuses
 * it offers. VK and FB offer only ONLINE and OFFLINE and override truncateStatus to fold the other
 * statuses into ONLINE, while the other four constants accept every Status and keep the default
 * pass-through.
 */
package com.cylatra.service.enums;

import com.cylatra.R;

public enum Account {
	JABBER(R.string.jabber, Status.values()), 
	
	VK(R.string.vk, 
		new Status[] {
			Status.ONLINE,
			Status.OFFLINE
		}
	){
		// READY_TO_TALK and AWAY become ONLINE, so the result always lies within this constant's
		// two available statuses.
		public Status truncateStatus(Status status) {
			switch(status) {
				case READY_TO_TALK:
				case AWAY:
					status = Status.ONLINE;
					break;
			}
			return status;
		}
	},
	
	FB(R.string.fb, 
		new Status[] {
			Status.ONLINE,
			Status.OFFLINE
		}
	){
		public Status truncateStatus(Status status) {
			switch(status) {
				case READY_TO_TALK:
				case AWAY:
					status = Status.ONLINE;
					break;
			}
			return status;
		}
	},
	
	GOOGLE_TALK(R.string.gtalk, Status.values()),
	MOCK(R.string.accountStub, Status.values()), 
	ICQ(R.string.icq, Status.values()); 
	

    public Status truncateStatus(Status status) {
		return status;
	}
    
    public int getStringId() {
    	return stringId;
    }
    public Status[] getAvailableStatuses() {
    	return availableStatuses;
    }
	
	private Account(int stringId, Status[] availableStatuses) {
    	this.stringId = stringId;
    	this.availableStatuses = availableStatuses;
	}
	
	private final int stringId;
	private final Status[] availableStatuses;
}
