/*
 * Holds one account's state in protected fields that classes in this package set and other code
 * reads through getters. The int constants are single bits used as the mask in onImsDataChanged.
 */
package com.cylatra.service.ims;

import android.os.Bundle;

import com.cylatra.kernel.ProxyInformation;
import com.cylatra.service.enums.Account;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Status;

public class ImsInfo {
	/**
	 * Bits can be OR-ed: DISPLAY_NAME | REAL_STATUS is 4 | 32 = 36. ImsDataProviderImpl sends one
	 * bit per event and never sends TOKEN or ACCOUNT; error changes have no bit.
	 */
	public static final int TOKEN = 1 << 0;
	public static final int ACCOUNT = 1 << 1;
	public static final int DISPLAY_NAME = 1 << 2;
	public static final int RESTORE_ARGS = 1 << 3;
	public static final int PROXY_INFO = 1 << 4;
	public static final int REAL_STATUS = 1 << 5;
	public static final int DESIRED_STATUS = 1 << 6;
	
	public String getToken() {
		return token;
	}
	
	protected String token;
	
	public ImsError getErrorState() {
		return errorState;
	}
	
	public int getId() {
		return id;
	}
	
	public Bundle getRestoreArgs() {
		return restoreArgs;
	}
	
	public ProxyInformation getProxyInfo() {
		return proxyInfo;
	}
	
	public Account getAccountType() {
		return accountType;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public Status getRealStatus() {
		return realStatus;
	}
	public String getRealExtStatus() {
		return realExtStatus;
	}
	public Status getDesiredStatus() {
		return desiredStatus;
	}
	
	public String getDesiredExtStatus() {
		return desiredExtStatus;
	}

	/**
	 * A new record starts with id 0, no account, empty names, OFFLINE for both statuses, error OK,
	 * and null restore args and proxy info.
	 */
	protected ProxyInformation proxyInfo;
	protected int id = 0;
	protected Bundle restoreArgs;
	protected Account accountType = null;
	protected String displayName = "";
	protected Status realStatus = Status.OFFLINE;
	protected String realExtStatus = "";
	protected Status desiredStatus = Status.OFFLINE;
	protected String desiredExtStatus = "";	
	
	protected ImsError errorState = ImsError.OK;
}
