/*
 * Keeps IMS account records in memory, indexed by id, by token and in a list, and mirrors most of
 * their fields into subsections of the user profile's "accounts" section, one per token. The
 * constructor loads the saved records. Each setter then updates the in-memory record, writes the
 * persisted fields where it has any, and tells listeners through the dispatcher. Real status,
 * proxy info and error state live only in memory and start fresh after a reload.
 */
package com.cylatra.service.ims;

import android.os.Bundle;
import android.util.SparseArray;

import com.cylatra.kernel.ProxyInformation;
import com.cylatra.profile.Profile;
import com.cylatra.profile.Section;
import com.cylatra.service.ComponentExecutionContext;
import com.cylatra.service.TornadoComponent;
import com.cylatra.service.enums.Account;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Status;
import com.cylatra.util.EventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImsDataProviderImpl extends TornadoComponent implements ImsDataProvider {	
	public ImsDataProviderImpl(ComponentExecutionContext context) {
		super(context);
		
		// Runs before any listener can register, so its set-changed event reaches nobody;
		// addImsInfoListener makes up for that.
		loadImsInfo();
	}

	@Override
	public void addImsInfoListener(ImsDataProvider.Listener listener) {
		dispatcher.addWeakListener(listener);
		// A late listener is told at once that records exist, since the load-time event has
		// already gone out.
		if(!imsInfoList.isEmpty()) {
			listener.onImsSetChanged(this);
		}
	}

	@Override
	public void removeImsInfoListener(Listener listener) {
		dispatcher.removeListener(listener);
	}

	@Override
	public List<ImsInfo> enumImsInfo() {
		// Returns the live internal list, so later adds and removes show through it.
		return imsInfoList;
	}

	@Override
	public int obtainImsIdByToken(Account account, Bundle restoreParams, String token) {
		// A known token returns the existing id; account and restoreParams are then ignored and
		// nothing is written.
		ImsInfo info = tokenToInfoMap.get(token);
		
		if(info == null) {
			info = new ImsInfo();
			info.restoreArgs = restoreParams;
			info.accountType = account;
			info.token = token;	
			// New ids go one above the highest id seen this session: with loaded ids 3 and 7 the
			// next is 8. Removing a record never lowers the counter.
			info.id = ++maxExistingImsId;
			
			addInfo(info);
			Profile profile = getExecutionContext().getUserProfile();
			
			Section section = profile.getSection("accounts").addSubsection(info.token);
			section.set("account", info.accountType.name());
			section.set("display_name", info.displayName);
			section.set("id", info.id);
			// Stored by ordinal; a new record is OFFLINE, so 1 is written.
			section.set("desired_state", info.getDesiredStatus().ordinal());
			section.set("desired_ext", info.getDesiredExtStatus());			
			
			// restoreParams must not be null here, since saveRestoreParams reads it directly.
			saveRestoreParams(restoreParams, section);			
			profile.postCommit(getExecutionContext().getContext());
			
			dispatchImsSetChanged();
		}
		
		return info.id; 
	}

	/**
	 * Only these five keys reach the profile; any other bundle entries stay in memory only. Absent
	 * keys are skipped, not cleared.
	 */
	private void saveRestoreParams(Bundle restoreParams, Section section) {
		putStringIfExist(section, restoreParams, "id");
		putStringIfExist(section, restoreParams, "login");
		putStringIfExist(section, restoreParams, "password");
		
		putStringIfExist(section, restoreParams, "host");
		putIntIfExist(section, restoreParams, "port");
	}
	
	private void putStringIfExist(Section section, Bundle bundle, String s) {
		if(bundle.containsKey(s)) {
			section.set(s, bundle.getString(s));
		}
	}

	private void putIntIfExist(Section section, Bundle bundle, String s) {
		if(bundle.containsKey(s)) {
			// Bundle.getInt returns the default 0 when the key holds a value that is not an int.
			section.set(s, bundle.getInt(s, 0));
		}
	}

	@Override
	public void removeImsInfo(int id) {
		// An unknown id does nothing and sends no event.
		ImsInfo info = getExistingInfo(id);
		if(info != null) {
			removeInfo(info);
			
			Profile profile = getExecutionContext().getUserProfile();
			profile.getSection("accounts").removeSubsection(info.token);
			profile.postCommit(getExecutionContext().getContext());
			
			dispatchImsSetChanged();
		}
	}

	@Override
	public ImsInfo getImsInfo(int id) {
		ImsInfo res = getExistingInfo(id);
		if(res == null) {
			// Unknown ids get one shared blank record (id 0, OFFLINE, null account) instead of
			// null.
			res = defaultInfo;
		}
		return res;
	}

	@Override
	public void setProxyInfo(int id, ProxyInformation proxyInfo) {
		ImsInfo info = getExistingInfo(id);
		if(info != null) {
			// Proxy info is kept only in memory.
			info.proxyInfo = proxyInfo;
			
			dispatchImsDataChanged(id, ImsInfo.PROXY_INFO);
		}
	}

	@Override
	public void setImsRestoreParams(int id, Bundle restoreParams) {
		ImsInfo info = getExistingInfo(id);
		if(info != null) {
			info.restoreArgs = restoreParams;
			
			Profile profile = getExecutionContext().getUserProfile();
			Section section = profile.getSection("accounts").getSubsection(info.token);
			// Keys missing from the new bundle keep their old saved values, because
			// saveRestoreParams only writes keys that exist.
			saveRestoreParams(restoreParams, section);			
			profile.postCommit(getExecutionContext().getContext());
			
			dispatchImsDataChanged(id, ImsInfo.RESTORE_ARGS);
		}
	}

	@Override
	public void setImsDisplayName(int id, String displayName) {
		// Null or empty names are ignored, so a saved name cannot be cleared this way.
		if(displayName == null || "".equals(displayName)) {
			return;
		}
		
		ImsInfo info = getExistingInfo(id);
		// An unchanged name neither notifies listeners nor writes to the profile.
		if(info != null && !displayName.equals(info.displayName)) {
			info.displayName = displayName;
			
			dispatchImsDataChanged(id, ImsInfo.DISPLAY_NAME);
			Profile profile = getExecutionContext().getUserProfile();
			Section section = profile.getSection("accounts").getSubsection(info.token);
			section.set("display_name", info.displayName);
			profile.postCommit(getExecutionContext().getContext());
		}
	}

	@Override
	public void setRealImsStatus(int id, Status status, String extStatus) {
		ImsInfo info = getExistingInfo(id);
		if(info != null) {
			// Any non-OFFLINE status clears the error, while going OFFLINE keeps it, so an error
			// reported before going offline stays visible.
			if(status != Status.OFFLINE) {
				info.errorState = ImsError.OK;
			}
			info.realStatus = status;
			info.realExtStatus = extStatus;
			
			dispatchImsDataChanged(id, ImsInfo.REAL_STATUS);
		}
	}

	@Override
	public void setDesiredImsStatus(int id, Status status, String extStatus) {
		ImsInfo info = getExistingInfo(id);
		if(info != null) {
			// Stored as given, without Account.truncateStatus; this is the one setter that calls
			// commit rather than postCommit.
			info.desiredStatus = status;
			info.desiredExtStatus = extStatus;
			
			Profile profile = getExecutionContext().getUserProfile();
			Section section = profile.getSection("accounts").getSubsection(info.token);
			section.set("desired_state", status.ordinal());
			section.set("desired_ext", extStatus);
			profile.commit(getExecutionContext().getContext());
			
			dispatchImsDataChanged(id, ImsInfo.DESIRED_STATUS);
		}
	}

	@Override
	public void setImsInfoErrorState(int id, ImsError errorState) {
		ImsInfo info = getExistingInfo(id);
		if(info != null) {
			// Errors go out through onImsError rather than as a mask bit, and are not persisted.
			info.errorState = errorState;
			
			dispatchImsError(id, errorState);
		}
	}

	/**
	 * addInfo and removeInfo keep all three indexes in step; touching one index alone would let
	 * lookups by id, by token and through the list disagree.
	 */
	private void addInfo(ImsInfo info) {
		idToImsInfoMap.put(info.id, info);
		imsInfoList.add(info);
		
		tokenToInfoMap.put(info.token, info);
	}

	private void removeInfo(ImsInfo info) {
		idToImsInfoMap.remove(info.id);
		imsInfoList.remove(info);
		
		tokenToInfoMap.remove(info.token);		
	}

	private ImsInfo getExistingInfo(int id) {
		return idToImsInfoMap.get(id);
	}
	
	private void dispatchImsSetChanged() {
		for(ImsDataProvider.Listener l : dispatcher.getListeners()) {
			l.onImsSetChanged(this);
		}
	}
	private void dispatchImsDataChanged(int id, int mask) {
		for(ImsDataProvider.Listener l : dispatcher.getListeners()) {
			l.onImsDataChanged(this, id, mask);
		}
	}
	private void dispatchImsError(int id, ImsError error) {
		for(ImsDataProvider.Listener l : dispatcher.getListeners()) {
			l.onImsError(this, id, error);
		}
	}

	private void loadImsInfo() {
		Section section = getExecutionContext().getUserProfile().getSection("accounts");
		
		// Each subsection rebuilds one record: every typed value is copied into a bundle, then the
		// bookkeeping keys are stripped, leaving the restore parameters.
		for(Section s : section.getSubsections()) {
			ImsInfo info = new ImsInfo();
			Bundle bundle = new Bundle();
			for(Map.Entry<String, Integer> e : s.enumerateIntegers()) {
				bundle.putInt(e.getKey(), e.getValue());
			}
			for(Map.Entry<String, Long> e : s.enumerateLongs()) {
				bundle.putLong(e.getKey(), e.getValue());
			}
			for(Map.Entry<String, Boolean> e : s.enumerateBooleans()) {
				bundle.putBoolean(e.getKey(), e.getValue());
			}
			for(Map.Entry<String, String> e : s.enumerateStrings()) {
				bundle.putString(e.getKey(), e.getValue());
			}
			bundle.remove("account");
			// the internal id is an integer; a restore "id" is a string, put over it above, and stays
			if(s.get("id") == null) {
				bundle.remove("id");
			}
			bundle.remove("display_name");
			bundle.remove("desired_state");
			bundle.remove("desired_ext");
			
			info.token = s.getName();
			info.restoreArgs = bundle;
			// Enum.valueOf throws if the stored account name is missing or unknown, which aborts
			// the whole load.
			info.accountType = Account.valueOf(s.get("account"));
			info.displayName = s.get("display_name");
			info.desiredExtStatus = s.get("desired_ext");
			// Maps the stored ordinal back to a Status: 3 gives AWAY, and a missing value gives 0,
			// which is ONLINE.
			info.desiredStatus = Status.values()[s.get("desired_state", 0)];
			// A record saved without an id loads as 0.
			info.id = s.get("id", 0);
			
			if(info.id > maxExistingImsId) {
				maxExistingImsId = info.id;
			}
			
			addInfo(info);
		}
		
		dispatchImsSetChanged();
	}
	
	private SparseArray<ImsInfo> idToImsInfoMap = new SparseArray<ImsInfo>(); 
	private List<ImsInfo> imsInfoList = new ArrayList<ImsInfo>();
	/**
	 * Returned by getImsInfo for unknown ids and never changed by this class.
	 */
	private ImsInfo defaultInfo = new ImsInfo();
	private EventDispatcher<ImsDataProvider.Listener> dispatcher = new EventDispatcher<ImsDataProvider.Listener>();
	private Map<String, ImsInfo> tokenToInfoMap = new HashMap<String, ImsInfo>();

	/**
	 * Highest id issued or loaded, raised by loadImsInfo and obtainImsIdByToken.
	 */
	private int maxExistingImsId = 0;
}
