/*
 * Defines the store of IMS account records. Callers get or create a record id from a token, read
 * records by id and push changes through the setters, while listeners hear about added or removed
 * records, changed fields and errors.
 */
package com.cylatra.service.ims;

import android.os.Bundle;

import com.cylatra.kernel.ProxyInformation;
import com.cylatra.service.enums.Account;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Status;

import java.util.List;

public interface ImsDataProvider {
	public interface Listener {
		void onImsSetChanged(ImsDataProvider dataProvider);
		/**
		 * mask holds ImsInfo bit constants naming the changed field.
		 */
		void onImsDataChanged(ImsDataProvider dataProvider, int id, int mask);
		void onImsError(ImsDataProvider dataProvider, int id, ImsError error);
	}
	
	void addImsInfoListener(Listener listener);
	void removeImsInfoListener(Listener listener);
	List<ImsInfo> enumImsInfo();
	
	int obtainImsIdByToken(Account account, Bundle restoreParams, String token);
	void removeImsInfo(int id);
	ImsInfo getImsInfo(int id);
	
	void setProxyInfo(int id, ProxyInformation proxyInfo);
	void setImsRestoreParams(int id, Bundle restoreParams);
	void setImsDisplayName(int id, String displayName);
	void setRealImsStatus(int id, Status status, String extStatus);
	void setDesiredImsStatus(int id, Status status, String extStatus);
	void setImsInfoErrorState(int id, ImsError errorState);	
}
