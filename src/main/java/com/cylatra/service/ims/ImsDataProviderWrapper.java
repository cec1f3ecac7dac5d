/*
 * Stands in for an ImsDataProvider that may be absent or replaced at run time. Calls go to the
 * wrapped provider when there is one; otherwise they do nothing or return fallbacks. The wrapper
 * registers itself as a listener on the wrapped provider and re-issues each event to its own
 * listeners through doInUiThread. It names itself rather than the wrapped provider as the source,
 * so listeners keep working across wrap calls.
 */
package com.cylatra.service.ims;

import android.os.Bundle;
import android.os.Looper;

import com.cylatra.kernel.ProxyInformation;
import com.cylatra.service.Wrapper;
import com.cylatra.service.enums.Account;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Status;

import java.util.Collections;
import java.util.List;

public class ImsDataProviderWrapper extends Wrapper<ImsDataProvider, ImsDataProvider.Listener> implements ImsDataProvider, ImsDataProvider.Listener {

	public ImsDataProviderWrapper(Looper mainLooper) {
		super(mainLooper);
	}
	
	@Override
	public void addImsInfoListener(ImsDataProvider.Listener listener) {
		// Listeners stay with the wrapper, not the wrapped provider, so wrap need not move them.
		addListener(listener);
	}

	@Override
	public void removeImsInfoListener(ImsDataProvider.Listener listener) {
		removeListener(listener);
	}

	@Override
	public List<ImsInfo> enumImsInfo() {
		// An empty list stands in when nothing is wrapped.
		return isWrapping() ? getWrapped().enumImsInfo() : Collections.<ImsInfo> emptyList();
	}

	@Override
	public int obtainImsIdByToken(Account account, Bundle restoreParams, String token) {
		// -1 means no provider; ImsDataProviderImpl issues new ids from 1 upward.
		return !isWrapping() ? -1 : getWrapped().obtainImsIdByToken(account, restoreParams, token);
	}

	@Override
	public void removeImsInfo(int id) {
		if(isWrapping()) {
			getWrapped().removeImsInfo(id);
		}
	}

	@Override
	public void setImsInfoErrorState(int id, ImsError errorState) {
		if(isWrapping()) {
			getWrapped().setImsInfoErrorState(id, errorState);
		}
	}

	@Override
	public ImsInfo getImsInfo(int id) {
		// Returns the wrapper's own blank record when nothing is wrapped.
		return !isWrapping() ? imsInfo : getWrapped().getImsInfo(id);
	}

	@Override
	public void setProxyInfo(int id, ProxyInformation proxyInfo) {
		if(isWrapping()) {
			getWrapped().setProxyInfo(id, proxyInfo);
		}
	}

	@Override
	public void wrap(ImsDataProvider itemToWrap) {
		// Detaching from the old provider first stops its events from reaching listeners after the
		// swap; wrap(null) only detaches.
		if(isWrapping()) {
			getWrapped().removeImsInfoListener(this);
		}
		super.wrap(itemToWrap);
		if(itemToWrap != null) {
			// ImsDataProviderImpl calls a new listener at once when it has records, so attaching
			// here yields an immediate set-changed event.
			itemToWrap.addImsInfoListener(this);
		}
	}

	@Override
	public void setImsRestoreParams(int id, Bundle restoreParams) {
		if(isWrapping()) {
			getWrapped().setImsRestoreParams(id, restoreParams);
		}
	}

	@Override
	public void setImsDisplayName(int id, String displayName) {
		if(isWrapping()) {
			getWrapped().setImsDisplayName(id, displayName);
		}
	}

	@Override
	public void setRealImsStatus(int id, Status status, String extStatus) {
		if(isWrapping()) {
			getWrapped().setRealImsStatus(id, status, extStatus);
		}
	}

	@Override
	public void setDesiredImsStatus(int id, Status status, String extStatus) {
		if(isWrapping()) {
			getWrapped().setDesiredImsStatus(id, status, extStatus);
		}
	}

	@Override
	public void onImsSetChanged(ImsDataProvider dataProvider) {
		// Each event is wrapped in a Runnable for doInUiThread, which captures its arguments.
		doInUiThread(new SetChangedDispatcher());
	}
	
	@Override
	public void onImsDataChanged(ImsDataProvider dataProvider, int id, int mask) {
		doInUiThread(new ImsDataDispatcher(id, mask));		
	}
	
	@Override
	public void onImsError(ImsDataProvider dataProvider, int id, ImsError error) {
		doInUiThread(new ErrorDispatcher(id, error));
	}
	
	private ImsInfo imsInfo = new ImsInfo();
	
	private class SetChangedDispatcher implements Runnable {
		@Override
		public void run() {
			// The listener list is read when the Runnable runs, not when the event arrived.
			for(Listener l : getListeners()) {
				l.onImsSetChanged(ImsDataProviderWrapper.this);
			}
		}
	}
	
	private class ErrorDispatcher implements Runnable {
		int id;
		ImsError error;
		
		private ErrorDispatcher(int id, ImsError error) {
			this.id = id;
			this.error = error;
		}
		
		@Override
		public void run() {
			for(Listener l : getListeners()) {
				l.onImsError(ImsDataProviderWrapper.this, id, error);
			}
		}
	}
	
	private class ImsDataDispatcher implements Runnable {
		int id;
		int mask;

		private ImsDataDispatcher(int id, int mask) {
			this.id = id;
			this.mask = mask;
		}
		
		@Override
		public void run() {
			for(Listener l : getListeners()) {
				l.onImsDataChanged(ImsDataProviderWrapper.this, id, mask);
			}
		}
	}


}
