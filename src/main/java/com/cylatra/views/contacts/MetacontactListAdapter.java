/*
 * Feeds an expandable contact list. Metacontacts are sorted into groups by status, by account, or
 * into a single plain group, as the preferences choose, and each group is re-sorted shortly after
 * it changes. The adapter listens to three sources: metacontact changes move a metacontact between
 * groups, message-pool events show or hide offline metacontacts that have unread messages, and
 * preference changes rebuild all the groups. Row views report chat, submenu and manage-mode
 * requests back to the adapter, which keeps track of the open submenu and of the metacontacts
 * picked in manage mode, and forwards the rest to parent listeners.
 */
package com.cylatra.views.contacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.Message;
import com.cylatra.kernel.MessagePool;
import com.cylatra.kernel.Metacontact;
import com.cylatra.kernel.Preferences;
import com.cylatra.kernel.Status;
import com.cylatra.kernel.Status.Type;
import com.cylatra.kernel.sort.LevelComparator;
import com.cylatra.kernel.sort.NameComparator;
import com.cylatra.kernel.sort.ProtocolComparator;
import com.cylatra.kernel.sort.StatusComparator;
import com.cylatra.kernel.sort.UnreadMessagesComparator;
import com.cylatra.util.Debug;
import com.cylatra.util.Lang;
import com.cylatra.views.contacts.MetacontactView.ManageModeListener;
import com.cylatra.views.contacts.MetacontactView.OpenChatRequestListener;
import com.cylatra.views.contacts.MetacontactView.SubmenuOpenListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MetacontactListAdapter extends BaseExpandableListAdapter implements OpenChatRequestListener, SubmenuOpenListener, ManageModeListener, Contact.Listener, MessagePool.Listener {	
	/**
	 * These are the SORT_TYPE preference values. resortGroup treats any value other than 0 or 1 as
	 * protocol sorting.
	 */
	public static final int SORT_BY_STATUS = 0;
	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_PROTOCOL = 2;
	
	/**
	 * These are the GROUP_TYPE preference values. regroup and findSuitableGroup treat any unknown
	 * value as plain grouping.
	 */
	public static final int GROUP_STATUS = 0;
	public static final int GROUP_ACCOUNT = 1;
	public static final int GROUP_PLAIN = 2;
			
	private static final Comparator<Contact> unreadMessagesComparator 	= new UnreadMessagesComparator();	
	private static final Comparator<Contact> nameComparator 				= new NameComparator();	
	private static final Comparator<Contact> statusComparator = new StatusComparator();	
	private static final Comparator<Contact> protocolComparator				= new ProtocolComparator();	
	/**
	 * All three chained comparators take the unread-message comparator first and the same three
	 * other keys, and differ only in the order of those three.
	 */
	private static final Comparator<Contact> protocolLevelComparator 	= new LevelComparator<Contact>(unreadMessagesComparator, 
																											protocolComparator, 
																											statusComparator, 
																											nameComparator);	
	private static final Comparator<Contact> statusLevelComparator = new LevelComparator<Contact>(unreadMessagesComparator, 
                                                                                                statusComparator, 
                                                                                                nameComparator, 
                                                                                                protocolComparator);    
	private static final Comparator<Contact> nameLevelComparator = new LevelComparator<Contact>(unreadMessagesComparator, 
                                                                                              nameComparator, 
                                                                                              statusComparator, 
                                                                                              protocolComparator);

    /**
     * hideOffline is copied from the preferences on each regroup, and manageMode changes only
     * through setManageMode.
     */
    private boolean manageMode, hideOffline;
    private MessagePool messagePool;
    
	/**
	 * metacontacts holds every metacontact added, including hidden ones, so that regroup can place
	 * them again. addedMetacontacts holds those picked in manage mode.
	 */
	private List<Metacontact> addedMetacontacts = new LinkedList<Metacontact>(), 
									 metacontacts 		= new LinkedList<Metacontact>();
	
	/**
	 * groups is the current grouping in display order, empty groups included. The two maps point
	 * to the same group objects so a metacontact's group can be found by status or by account.
	 */
	private List<ExpandableGroup<Metacontact>> 	groups 	= new LinkedList<ExpandableGroup<Metacontact>>();
	private Map<Type, ExpandableGroup<Metacontact>> 	statusGroupMap 	= new Hashtable<Type, ExpandableGroup<Metacontact>>();
	private Map<IMS, ExpandableGroup<Metacontact>> accountGroupMap 	= new Hashtable<IMS, ExpandableGroup<Metacontact>>();
	
	private ExpandableGroup<Metacontact> plainGroup = new ExpandableGroup<Metacontact>();
	
	private MetacontactView 		  		submenuView;
	private ManageModeListener 	parentManageModeListener;	
	private OpenChatRequestListener 	parentOpenChatListener;
	
	private Context context;
	
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;
	
	/**
	 * Index 0 is used for even child positions and index 1 for odd ones.
	 */
	private Drawable[] backgrounds = new Drawable[2];
	
	private int groupingType = GROUP_ACCOUNT;
	
	/**
	 * The delay in milliseconds before a changed group is sorted. The Handler posts to the thread
	 * that created the adapter.
	 */
	private static final int RESORT_WAIT_TIME = 200;
	private Handler resortHandler = new Handler();
	
	/**
	 * Registers with the message dispatcher and the preferences, then builds the empty groups so
	 * that the first addMetacontact has somewhere to go.
	 */
	public MetacontactListAdapter(Context context) {
		super();
		
		this.context = context;		
		messagePool = Application.instance().getMessagePool();
		
		updateSkinnedElements(context);
		
		messagePool.getDispatcher().addListener(this);
		
		preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {				
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {			
				// Only the sort, grouping and hide-offline keys trigger a full regroup. Other keys
				// are ignored.
				if (key.equals(Preferences.Integers.SORT_TYPE.name())
						|| key.equals(Preferences.Integers.GROUP_TYPE.name())
						|| key.equals(Preferences.Booleans.HIDE_OFFLINE_CONTACTS.name()))
				regroup();
			}
		};

		Preferences.addListener(preferenceChangeListener, context);
		
		regroup();
	}
	
	public void updateSkinnedElements(Context context) {
		backgrounds[0] = context.getResources().getDrawable(R.drawable.dark_contact_cover);
		backgrounds[1] = context.getResources().getDrawable(R.drawable.light_contact_cover);
	}
	
	/**
	 * The metacontact joins the master list even when deliverToGroup hides it, and the listener
	 * registration makes later changes arrive through onContactDataChanged.
	 */
	public void addMetacontact(Metacontact metacontact) {
		metacontacts.add(metacontact);
		deliverToGroup(metacontact, false);
		metacontact.addListener(this);
	}
	
	public void removeMetacontact(Metacontact metacontact) {
		// Nothing is done for a metacontact that was never added. Otherwise it leaves the first
		// group that holds it, and its listener is removed.
		if (metacontacts.remove(metacontact)) {		
			ExpandableGroup<Metacontact> groupWithMetacontact = searchGroupWith(metacontact);
			if (groupWithMetacontact != null) {
				groupWithMetacontact.remove(metacontact);
				resortGroupDelayed(groupWithMetacontact);
			}
			
			metacontact.removeListener(this);
		}
	}
	
	/**
	 * Linear scan that returns the first group containing the metacontact, or null.
	 */
	private ExpandableGroup<Metacontact> searchGroupWith(Metacontact metacontact) {
		for (ExpandableGroup<Metacontact> group : groups)
			if (group.contains(metacontact))
				return group;
		return null;
	}
	
	/**
	 * Rebuilds from scratch: it reads the preferences again, creates new groups and delivers every
	 * known metacontact. Each group that receives one is re-sorted and the list is notified after
	 * the delay.
	 */
	public void regroup() {
		groups.clear();
		
		groupingType = Preferences.Integers.GROUP_TYPE.get(context, GROUP_ACCOUNT);
		hideOffline = Preferences.Booleans.HIDE_OFFLINE_CONTACTS.get(context, false);
		
		switch (groupingType) {
			case GROUP_STATUS:
				buildStatusGroups();
				break;
				
			case GROUP_ACCOUNT:
				buildAccountGroups();
				break;
				
			case GROUP_PLAIN:
				buildPlainGroup();	
				break;
				
			default:
				buildPlainGroup();	
				break;
		}
		
		for (Metacontact metacontact : metacontacts)		
			deliverToGroup(metacontact, false);
	}
	
	/**
	 * Listeners are removed before the list is emptied. Because groups and maps are emptied too,
	 * metacontacts added afterwards appear in no shown group until regroup runs.
	 */
	public void clear() {
		for (Metacontact metacontact : metacontacts)
			metacontact.removeListener(this);
		
		groups.clear();
		metacontacts.clear();
		accountGroupMap.clear();
		plainGroup.clear();
		statusGroupMap.clear();
		addedMetacontacts.clear();
		
		notifyDataSetChanged();
	}
	
	/**
	 * An offline metacontact without unread messages is skipped when offline contacts are hidden,
	 * except under status grouping, which has its own offline group. Important mode adds only when
	 * the metacontact is absent. Normal mode adds unconditionally, so callers must make sure it is
	 * not already in the group.
	 */
	private void deliverToGroup(Metacontact metacontact, boolean inImportantMode) {
		if (hideOffline 
				&& groupingType != GROUP_STATUS 
				&& metacontact.getStatus().getType() == Type.OFFLINE
				&& !messagePool.hasUnreadMessages(metacontact))
			return;			
		
		ExpandableGroup<Metacontact> targetGroup = null;
		
		// Any exception while picking a group leaves the metacontact undelivered.
		try {
			targetGroup = findSuitableGroup(metacontact);
		} catch (Exception e) {
			return;
		}
		
		if (targetGroup != null) {

			if (inImportantMode) {				
				if (!targetGroup.contains(metacontact))
					targetGroup.add(metacontact);
			} else {				
				targetGroup.add(metacontact);
			}
						
			resortGroupDelayed(targetGroup);
		}
	}
	
	/**
	 * Status grouping looks the group up by status type and account grouping by the metacontact's
	 * IMS, and a null IMS yields no group. A null result is logged and the caller skips delivery.
	 */
	private ExpandableGroup<Metacontact> findSuitableGroup(Metacontact metacontact) {
		ExpandableGroup<Metacontact> ret = null;
		
		switch (groupingType) {
			case GROUP_STATUS:
				ret = statusGroupMap.get(metacontact.getStatus().getType());
				break;
			
			case GROUP_ACCOUNT:
				if (metacontact.getIMS() != null)
					ret = accountGroupMap.get(metacontact.getIMS());
				break;
				
			default:
				ret = plainGroup;
				break;
		}
				
		if (ret == null)
			Debug.error(MetacontactListAdapter.class, "Cannot find suitable group for " + metacontact);
		
		return ret;
	}
	
	/**
	 * plainGroup is reused across regroups and is emptied first so entries are not doubled.
	 */
	private void buildPlainGroup() {
		plainGroup.clear();
		plainGroup.setName(Lang.get(context, R.string.all));
		groups.add(plainGroup);
	}
	
	/**
	 * One group for each Status.Type value, added in enum order, which is the order the groups are
	 * shown in.
	 */
	private void buildStatusGroups() {
		statusGroupMap.clear();
		
		for (Type status : Status.Type.values()) {
			ExpandableGroup<Metacontact> newGroup = new ExpandableGroup<Metacontact>();
			newGroup.setName(resolveStatusString(status));
			statusGroupMap.put(status, newGroup);
			groups.add(newGroup);
		}
	}
	
	/**
	 * Only ONLINE, OFFLINE and READY_TO_TALK get their own label. Every other type falls through
	 * to the away string, so several groups can share that name.
	 */
	private String resolveStatusString(Type type) {
		switch (type) {
			case ONLINE:
				return Lang.get(context, R.string.online);
				
			case OFFLINE:
				return Lang.get(context, R.string.offline);
				
			case READY_TO_TALK:				
				return Lang.get(context, R.string.readyToTalk);
		}
		
		return Lang.get(context, R.string.away);
	}
	
	/**
	 * One group per account known to the IMS manager, named "name - login". A metacontact whose
	 * IMS is not in that list finds no group.
	 */
	private void buildAccountGroups() {
		accountGroupMap.clear();
		
		for (IMS account : Application.instance().getImsManager().getImsList()) {
			ExpandableGroup<Metacontact> newGroup = new ExpandableGroup<Metacontact>();
			newGroup.setName(account.getName() + " - " + account.getLogin());
			accountGroupMap.put(account, newGroup);
			groups.add(newGroup);
		}
	}
	
	/**
	 * The group is the callback token, so each call cancels that group's pending resort and
	 * schedules a new one. For example, changes at 0, 50 and 100 ms give a single sort and notify
	 * at about 300 ms.
	 */
	private void resortGroupDelayed(final ExpandableGroup<Metacontact> group) {
		resortHandler.removeCallbacksAndMessages(group);
		
		resortHandler.postAtTime(new Runnable() {	
			public void run() {
				resortGroup(group);
				notifyDataSetChanged();
			}
		}, group, SystemClock.uptimeMillis() + RESORT_WAIT_TIME);
	}

	/**
	 * The sort preference is read on every resort, so a new choice applies from the next resort
	 * onward.
	 */
	private void resortGroup(ExpandableGroup<Metacontact> group) {
		Comparator<Contact> comparator = null;
		
		switch (Preferences.Integers.SORT_TYPE.get(context, SORT_BY_STATUS)) {
			case SORT_BY_STATUS: comparator = statusLevelComparator; break;
			case SORT_BY_NAME: comparator = nameLevelComparator; break;
			default: comparator = protocolLevelComparator; break;
		}
		
		Collections.sort(group.getList(), comparator);
	}

	/**
	 * Only non-empty groups count, and getGroup skips the empty ones the same way. With groups [A
	 * empty, B, C empty, D] the count is 2, position 0 gives B and position 1 gives D.
	 */
	@Override 
	public int getGroupCount() {
		int ret = 0;
		for (ExpandableGroup<Metacontact> list : groups) 
			if (!list.isEmpty())
				ret++;
		return ret;
	}
	
	public ExpandableGroup<Metacontact> getGroup(int groupId) {
		int currentGroupId = 0;
		for (ExpandableGroup<Metacontact> group : groups) {			
			if (group.isEmpty())
				continue;
			if (currentGroupId == groupId)
				return group;			
			currentGroupId++;
		}
		// null is returned for a position past the last non-empty group.
		return null;
	}

	@Override
	public int getChildrenCount(int groupId) {
		return getGroup(groupId).size();
	}

	@Override
	public Metacontact getChild(int groupId, int childId) {
		return getGroup(groupId).get(childId);
	}

	@Override
	public long getGroupId(int groupId) {
		return groupId;
	}

	@Override
	public long getChildId(int groupId, int childId) {
		return childId;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupId, boolean isExpanded, View view, ViewGroup parent) {
		GroupView groupView = null;
		
		// Only a recycled GroupView is reused. Any other view is replaced by a new GroupView.
		if (view != null && (view instanceof GroupView))
			groupView = (GroupView)view;
		else 
			groupView = new GroupView(parent.getContext());
		
		groupView.setGroup(getGroup(groupId));
		groupView.setExpanded(isExpanded);
		
		return groupView;
	}

	@Override
	public View getChildView(int groupId, final int childId, boolean isLastChild, View view, ViewGroup parent) {
		MetacontactView metacontactView = null;
		
		if (view == null) {
			metacontactView = new MetacontactView(context);
			metacontactView.setParentContext(context);
		} else
			metacontactView = (MetacontactView)view;
		
		metacontactView.setContact(getGroup(groupId).get(childId));
		
		// Backgrounds alternate by child position: dark for even, light for odd.
		metacontactView.setBackgroundDrawable(backgrounds[childId % 2]);
		
		// Listeners and mode are set on every bind because a recycled view may have come from
		// another row.
		metacontactView.setOpenChatListener(this);
		metacontactView.setSubmenuOpenListener(this);
		metacontactView.setManageModeListener(this);
		metacontactView.setManageMode(manageMode);
		
		// The added mark is refreshed only in manage mode.
		if (manageMode)
			metacontactView.setAdded(addedMetacontacts.contains(metacontactView.getContact()));
		
		return metacontactView;
	}

	@Override
	public boolean isChildSelectable(int groupId, int childId) {
		return false;
	}
	
	/**
	 * Leaving manage mode forgets the picked metacontacts. No notify is sent, so rows change when
	 * they are next bound.
	 */
	public void setManageMode(boolean manageMode) {		
		if (this.manageMode != manageMode) {
			this.manageMode = manageMode;
			if (!manageMode)
				addedMetacontacts.clear();
		}
	}

	public void onRequestOpenChat(Contact contact) {
		if (parentOpenChatListener != null)
			parentOpenChatListener.onRequestOpenChat(contact);
	}
	
	/**
	 * Keeps at most one submenu open: opening a submenu in another row closes the one recorded
	 * before.
	 */
	public void onSubmenuOpen(MetacontactView who) {
		if (submenuView != null && submenuView != who)
			submenuView.closeSubmenu();
		this.submenuView = who;
	}

	/**
	 * The metacontact that starts manage mode counts as the first one added.
	 */
	public void onRequestManageMode(Metacontact metacontact) {
		addedMetacontacts.add(metacontact);
		
		if (parentManageModeListener != null)
			parentManageModeListener.onRequestManageMode(metacontact);
	}
	
	public void onAddMetacontact(Metacontact metacontact) {
		addedMetacontacts.add(metacontact);
		
		if (parentManageModeListener != null)
			parentManageModeListener.onAddMetacontact(metacontact);
	}
	
	public void onRemoveMetacontact(Metacontact metacontact) {
		addedMetacontacts.remove(metacontact);
		
		if (parentManageModeListener != null)
			parentManageModeListener.onRemoveMetacontact(metacontact);
	}
	
	public void setOpenChatListener(OpenChatRequestListener listener) {
		parentOpenChatListener = listener;
	}

	public void setOpenManageMode(ManageModeListener listener) {
		parentManageModeListener = listener;
	}
	
	/**
	 * The cast relies on listeners being registered only on metacontacts, as addMetacontact does.
	 * The metacontact is removed from every group first, so the plain add in deliverToGroup cannot
	 * duplicate it. A status change, for example, moves it into the new status group.
	 */
	public void onContactDataChanged(Contact changedContact) {
		Metacontact metacontact = (Metacontact)changedContact;
		
		for (ExpandableGroup<Metacontact> group : groups) {
			if (group.remove(metacontact))
				resortGroupDelayed(group);
		}
		
		if (!metacontact.isEmpty())
			deliverToGroup(metacontact, false);
	}
	
	/**
	 * Offline metacontacts that now have unread messages are shown again, and every group is
	 * re-sorted so that the unread-message key takes effect.
	 */
	public void onNewUnreadMessage(Message unreadMessage) {		
		if (hideOffline)
			showImportantContacts();
		
		for (ExpandableGroup<Metacontact> group : groups)
			resortGroupDelayed(group);
	}

	/**
	 * A single read message changes nothing here.
	 */
	public void onMessageWasRead(Message readMessage) {
	}

	public void onNoMoreUnreadMessages() {
		// Status grouping shows offline contacts in their group, as deliverToGroup does.
		if (hideOffline && groupingType != GROUP_STATUS)
			hideImportantContacts();
		
		for (ExpandableGroup<Metacontact> group : groups)
			resortGroupDelayed(group);
	}
	
	/**
	 * Important mode is used because the metacontact may already be in its group.
	 */
	private void showImportantContacts() {	
		for (Metacontact metacontact : metacontacts)
			if (metacontact.getStatus().getType() == Status.Type.OFFLINE && messagePool.hasUnreadMessages(metacontact))
				deliverToGroup(metacontact, true);
	}
	
	/**
	 * Every group drops each offline metacontact that no longer has unread messages.
	 */
	private void hideImportantContacts() {	
		for (ExpandableGroup<Metacontact> group : groups) 
			for (Metacontact metacontact : metacontacts) 
				if (metacontact.getStatus().getType() == Status.Type.OFFLINE && !messagePool.hasUnreadMessages(metacontact))
					group.remove(metacontact);
	}
}
