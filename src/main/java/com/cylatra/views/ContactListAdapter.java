/*
 * Adapter that shows a sorted list of metacontacts as MetacontactView rows and relays the rows'
 * callbacks to parent listeners. The sort order comes from the SORT_TYPE preference and is
 * reapplied whenever the list is set or a subscribed contact reports a data change. Every view
 * handed out is remembered so manage mode can be pushed to rows on screen and the lowest and
 * highest bound indices reported through ViewRangeChangedListener. Contacts marked during manage
 * mode are kept in a list that is cleared when manage mode ends.
 */
package com.cylatra.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cylatra.R;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.Metacontact;
import com.cylatra.kernel.Preferences;
import com.cylatra.kernel.sort.LevelComparator;
import com.cylatra.kernel.sort.NameComparator;
import com.cylatra.kernel.sort.ProtocolComparator;
import com.cylatra.kernel.sort.StatusComparator;
import com.cylatra.views.contacts.MetacontactView;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter implements MetacontactView.OpenChatRequestListener, MetacontactView.SubmenuOpenListener, MetacontactView.ManageModeListener, Contact.Listener {

    /**
     * Values of the SORT_TYPE preference; the default is SORT_BY_STATUS.
     */
    public static final int SORT_BY_STATUS = 0;
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_PROTOCOL = 2;

    private static final Comparator<Contact> nameComparator = new NameComparator();
    private static final Comparator<Contact> statusComparator = new StatusComparator();
    private static final Comparator<Contact> protocolComparator = new ProtocolComparator();

    /**
     * Each is built from the same three comparators in a different order, one per sort type.
     */
    private static final Comparator<Contact> protocolLevelComparator = new LevelComparator<Contact>(protocolComparator, statusComparator, nameComparator);
    private static final Comparator<Contact> statusLevelComparator = new LevelComparator<Contact>(statusComparator, nameComparator, protocolComparator);
    private static final Comparator<Contact> nameLevelComparator = new LevelComparator<Contact>(nameComparator, statusComparator, protocolComparator);

    /**
     * Indexed by row parity: even rows take the dark cover, odd rows the light one.
     */
    private Drawable[] backgrounds = new Drawable[2];

    /**
     * Every view getView has returned; entries are never removed, and a recycled view keeps only
     * its latest index.
     */
    private List<MetacontactView> activeViews = new LinkedList<MetacontactView>();
    private List<Metacontact> contactList;
    private ViewRangeChangedListener listener;
    private MetacontactView.OpenChatRequestListener parentOpenChatListener;
    private MetacontactView submenuView;
    private MetacontactView.ManageModeListener parentManageModeListener;
    private boolean manageMode = false;

    private MetacontactView topView;
    private MetacontactView bottomView;
    private Context context;

    /**
     * Can hold the same metacontact more than once, since the add callbacks do not check for it.
     */
    private List<Metacontact> addedMetacontacts = new LinkedList<Metacontact>();

    /**
     * The list is kept as given, neither copied, sorted nor subscribed to; only setContactList
     * does those.
     */
    public ContactListAdapter(Context context, List<Metacontact> contactList, ViewRangeChangedListener listener) {
        super();
        this.contactList = contactList;
        this.context = context;
        this.listener = listener;
        backgrounds[0] = context.getResources().getDrawable(R.drawable.dark_contact_cover);
        backgrounds[1] = context.getResources().getDrawable(R.drawable.light_contact_cover);
    }

    public void setOpenChatListener(MetacontactView.OpenChatRequestListener listener) {
        parentOpenChatListener = listener;
    }

    public void setOpenManageMode(MetacontactView.ManageModeListener listener) {
        parentManageModeListener = listener;
    }

    /**
     * Unsubscribes from the old contacts before replacing them so their changes no longer trigger
     * resorts here.
     */
    public void setContactList(List<Metacontact> list) {
        if (contactList != null) {
            for (Metacontact metacontact : contactList) {
                metacontact.removeListener(this);
            }
        }
        // Copies the list, so later edits to the caller's list do not reach the adapter and
        // sorting leaves the caller's order alone.
        contactList = new LinkedList<Metacontact>(list);
        for (Metacontact metacontact : contactList) {
            metacontact.addListener(this);
        }
        updateDataSet();
    }

    public void updateDataSet() {
        sortContacts();
        // The invalidation first: a list view drops its rows on it and takes the new count on the
        // change.
        notifyDataSetInvalidated();
        notifyDataSetChanged();
    }

    private void sortContacts() {
        Comparator<Contact> comparator;
        // Any stored value other than 0 or 1 falls through to protocol order.
        int sortType = Preferences.Integers.SORT_TYPE.get(context, SORT_BY_STATUS);
        switch (sortType) {
            case ContactListAdapter.SORT_BY_STATUS:
                comparator = ContactListAdapter.statusLevelComparator;
                break;
            case ContactListAdapter.SORT_BY_NAME:
                comparator = ContactListAdapter.nameLevelComparator;
                break;
            case ContactListAdapter.SORT_BY_PROTOCOL:
            default:
                comparator = ContactListAdapter.protocolLevelComparator;
                break;
        }
        // Sorts contactList in place; Collections.sort is stable, so contacts that compare equal
        // keep their previous order.
        Collections.sort(contactList, comparator);
    }

    /**
     * Applies the new mode straight to every remembered view, since rows drawn earlier would not
     * otherwise refresh until getView runs again.
     */
    public void setManageMode(boolean manageMode) {
        if (this.manageMode != manageMode) {
            this.manageMode = manageMode;
            for (MetacontactView view : activeViews) {
                view.setManageMode(manageMode);
                Metacontact contact = view.getContact();
                for (Metacontact added : addedMetacontacts) {
                    if (contact == added) {
                        view.setAdded(true);
                        break;
                    }
                }
            }
            // Marks survive only while manage mode is on; leaving it empties the list after the
            // views above have been updated.
            if (!manageMode) {
                addedMetacontacts.clear();
            }
        }
    }

    public int getCount() {
        // Before any list is set the adapter reports no rows and getItem returns null.
        return contactList == null ? 0 : contactList.size();
    }

    public Object getItem(int i) {
        return contactList == null ? null : contactList.get(i);
    }

    public long getItemId(int i) {
        // Every row shares id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(int index, View view, ViewGroup group) {
        MetacontactView result;

        // Recycled views are cast without a check, so every row this list view gets must be a
        // MetacontactView.
        if (view == null) {
            result = new MetacontactView(context);
        } else {
            result = (MetacontactView) view;
        }


        // Recycled views come back through here, and the check keeps each one in activeViews only
        // once.
        if (!activeViews.contains(result))
            activeViews.add(result);

        result.setContact(contactList.get(index));
        // For example index 4 gets backgrounds[0], the dark cover, and index 5 the light one.
        result.setBackgroundDrawable(backgrounds[index % 2]);
        // Records the row position that updateBoundViews reads to find the top and bottom rows.
        result.index = index;
        result.setOpenChatListener(this);
        result.setSubmenuOpenListener(this);
        result.setManageModeListener(this);
        result.setManageMode(manageMode);
        result.setAdded(addedMetacontacts.contains(result.getContact()));
        // Every bound row recomputes the range, so the listener hears about it once per getView
        // call.
        updateBoundViews();
        return result;
    }

    /**
     * Scans remembered views for the smallest and largest index; for views at 3, 4 and 5 the top
     * is 3 and the bottom is 5.
     */
    private void updateBoundViews() {
        // With no views both ends become null and the listener is not called.
        if (activeViews.isEmpty()) {
            topView = null;
            bottomView = null;
            return;
        }
        int topIndex = Integer.MAX_VALUE;
        int bottomIndex = Integer.MIN_VALUE;
        for (MetacontactView view : activeViews) {
            int index = view.index;
            if (index > bottomIndex) {
                bottomView = view;
                bottomIndex = index;
            }
            if (index < topIndex) {
                topView = view;
                topIndex = index;
            }
        }
        if (listener != null)
            listener.onViewRangeChanged(topIndex, topView, bottomIndex, bottomView);
    }

    public MetacontactView getTopView() {
        return topView;
    }

    public MetacontactView getBottomView() {
        return bottomView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is disabled, so the list view itself does not select or click rows; all
        // interaction comes through the row callbacks.
        return false;
    }

    @Override
    public void onRequestOpenChat(Contact contact) {
        if (parentOpenChatListener != null)
            parentOpenChatListener.onRequestOpenChat(contact);
    }

    @Override
    public void onSubmenuOpen(MetacontactView view) {
        // Keeps at most one submenu open by closing the previous row's submenu when another opens;
        // reopening the same row leaves it alone.
        if (submenuView != null && submenuView != view) {
            submenuView.closeSubmenu();
        }
        submenuView = view;
    }

    @Override
    public void onRequestManageMode(Metacontact contact) {
        // Entering manage mode from a row also marks that row's contact as added.
        addedMetacontacts.add(contact);
        if (parentManageModeListener != null)
            parentManageModeListener.onRequestManageMode(contact);
    }

    @Override
    public void onAddMetacontact(Metacontact contact) {
        addedMetacontacts.add(contact);
        if (parentManageModeListener != null)
            parentManageModeListener.onAddMetacontact(contact);
    }

    @Override
    public void onRemoveMetacontact(Metacontact contact) {
        // List.remove drops only the first matching entry.
        addedMetacontacts.remove(contact);
        if (parentManageModeListener != null)
            parentManageModeListener.onRemoveMetacontact(contact);
    }

    @Override
    public void onContactDataChanged(Contact contact) {
        // Any data change re-sorts the whole list and refreshes the list view.
        updateDataSet();
    }

}
