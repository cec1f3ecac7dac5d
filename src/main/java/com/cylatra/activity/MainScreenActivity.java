/*
 * Shows the contact list in one ListView backed by the inner sectioned adapter. onCreate asks for
 * a contacts connection. onConnectionEstablished keeps the binder, listens for unread-message
 * changes and runs regroup, which refills the adapter's groups from the contact provider. regroup
 * runs again on every contact info or contact set change and on changes to the sort, grouping or
 * hide-offline preferences. An unread update only swaps the map used for counts and redraws.
 * Before the binder arrives, regroup and removeContact do nothing.
 */
package com.cylatra.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cylatra.R;
import com.cylatra.activity.listeners.ContactListSupport;
import com.cylatra.app.Application;
import com.cylatra.kernel.Preferences;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.enums.Grouping;
import com.cylatra.service.enums.Sort;
import com.cylatra.service.messages.MessageDataProvider;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.views.SectionedListAdapter;
import com.cylatra.views.contacts.ContactView;
import com.cylatra.views.contacts.ExpandableGroup;
import com.cylatra.views.contacts.GroupView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The contact list: the contacts of all accounts, grouped and sorted as the preferences say and
 * kept current through the contact provider. From here the user reaches the chats, the contact
 * info, the accounts, the preferences, the search and the extended status, or exits.
 */
public class MainScreenActivity extends BaseActivity implements ContactListSupport, BaseActivity.NetServiceObserver,
        ContactDataProvider.Listener, MessageDataProvider.Listener, AdapterView.OnItemClickListener {

    /**
     * The contact id of the chat that ChatActivity opens.
     */
    public static final String EXTRA_CHAT_ID = "extra_chat_id";

    /**
     * Item ids for the row context menu only; the options menu uses resource ids instead.
     */
    private static final int MENU_INFO = 0;
    private static final int MENU_REMOVE = 1;

    /**
     * Stays empty until the first regroup after connection.
     */
    private final ContactListAdapter adapter = new ContactListAdapter();

    @Nullable
    private NetServiceBinder binder;

    /**
     * Starts empty so rows show no unread count before the first update; later it is replaced by
     * the map the provider passes.
     */
    private SparseArray<List<MessageInfo>> unreadByChatId = new SparseArray<List<MessageInfo>>();

    // A field, since the preferences hold their listeners weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // Only these three keys change the grouping or filter; any other preference change is
            // ignored.
            if (Preferences.Integers.SORT_TYPE.name().equals(key)
                    || Preferences.Integers.GROUP_TYPE.name().equals(key)
                    || Preferences.Booleans.HIDE_OFFLINE_CONTACTS.name().equals(key)) {
                regroup();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
        setContentView(listView);

        Preferences.addListener(preferenceListener, this);
        // This class also implements ContactDataProvider.Listener, so BaseActivity registers it
        // with the contact provider once connected.
        requireContactsConnection(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        if (binder != null) {
            // BaseActivity removes only IMS and contact listeners, so the message listener added
            // in onConnectionEstablished must be removed here.
            binder.getMessageDataProvider().removeMessageListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionEstablished(NetServiceBinder binder) {
        this.binder = binder;
        binder.getMessageDataProvider().addMessageListener(this);
        regroup();
    }

    /**
     * Enumerates the contacts again as the preferences say; empty groups are not shown.
     */
    private void regroup() {
        if (binder != null) {
            // The stored integer is an enum ordinal; for example, the default
            // Grouping.ACCOUNT.ordinal() maps back to Grouping.ACCOUNT, and the same holds for
            // Sort.NAME.
            Grouping grouping = Grouping.values()[Preferences.Integers.GROUP_TYPE.get(this, Grouping.ACCOUNT.ordinal())];
            Sort sort = Sort.values()[Preferences.Integers.SORT_TYPE.get(this, Sort.NAME.ordinal())];
            boolean hideOffline = Preferences.Booleans.HIDE_OFFLINE_CONTACTS.get(this, false);
            // The list is cleared and refilled in place, and notifyDataSetChanged afterwards
            // redraws it as a whole.
            adapter.groups.clear();
            for (ExpandableGroup<ContactInfo> group : binder.getContactDataProvider().enumContacts(grouping, sort, hideOffline)) {
                if (!group.isEmpty()) {
                    adapter.groups.add(group);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onContactInfoChanged(ContactDataProvider contactDataProvider, int infoId) {
        regroup();
    }

    @Override
    public void onContactSetChanged(ContactDataProvider contactDataProvider, ContactDataProvider.TransactionInfo changed) {
        regroup();
    }

    @Override
    public void onIncomingUnreadMessagesSetChanged(SparseArray<List<MessageInfo>> unreadByChatId, int totalCount) {
        // Nothing is re-enumerated; the next redraw reads the counts from the new map.
        this.unreadByChatId = unreadByChatId;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMessageStateChanged(MessageInfo mi) {
    }

    @Override
    public void onMessageSendAttempt(MessageInfo mi) {
    }

    @Override
    public void chatWith(int contactId) {
        // ChatActivity reads EXTRA_CHAT_ID to choose which chat to open and select.
        startActivity(new Intent(this, ChatActivity.class).putExtra(EXTRA_CHAT_ID, contactId));
    }

    @Override
    public void removeContact(int contactId) {
        // Before the service is connected the request is ignored.
        if (binder != null) {
            removeContact(binder, contactId);
        }
    }

    /**
     * Removes the contact from its account through the contact provider; the chat screen's Remove
     * does the same.
     */
    static void removeContact(NetServiceBinder binder, int contactId) {
        ContactDataProvider provider = binder.getContactDataProvider();
        ContactInfo info = provider.getContactInfo(contactId);
        // The transaction is opened on the contact's own account, chosen by imsId.
        ContactDataProvider.Transaction transaction = provider.openTransaction(info.getImsId());
        transaction.removeContact(info.getToken());
        // After commit, the contact provider's onContactSetChanged makes this screen regroup and
        // makes ChatActivity close the removed contact's chat.
        transaction.commit();
    }

    @Override
    public void showMetainfo(int contactId) {
        startActivity(new Intent(this, MetainfoActivity.class).putExtra("metainfo_extra", contactId));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ContactInfo info = (ContactInfo) adapter.getItem(position);
        // A null item opens nothing.
        if (info != null) {
            chatWith(info.getId());
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // When the row yields no contact, no items are added.
        ContactInfo info = (ContactInfo) adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        if (info != null) {
            menu.setHeaderTitle(info.getDisplayName());
            menu.add(android.view.Menu.NONE, MENU_INFO, android.view.Menu.NONE, R.string.info);
            menu.add(android.view.Menu.NONE, MENU_REMOVE, android.view.Menu.NONE, R.string.remove);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        ContactInfo info = (ContactInfo) adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        // Any id other than MENU_INFO removes the contact.
        if (item.getItemId() == MENU_INFO) {
            showMetainfo(info.getId());
        } else {
            removeContact(info.getId());
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.accounts:
                startActivity(new Intent(this, ProtocolSetupActivity.class));
                return true;
            case R.id.search:
                startActivity(new Intent(this, SearchActivity.class));
                return true;
            case R.id.extendedStatus:
                startActivity(new Intent(this, ExtendedStatusActivity.class));
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PreferencesActivity.class));
                return true;
            case R.id.exit:
                // Exit goes through Application.shutdown rather than finishing this screen.
                Application.instance().shutdown();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A header row for each group, then its contacts with their unread messages.
     */
    private class ContactListAdapter extends SectionedListAdapter {
        /**
         * Filled only by regroup, and never with an empty group.
         */
        private final List<ExpandableGroup<ContactInfo>> groups = new ArrayList<ExpandableGroup<ContactInfo>>();

        @Override
        protected int getSectionsCount() {
            return groups.size();
        }

        @Override
        protected int getSectionSize(int sectionNumber) {
            return groups.get(sectionNumber).size();
        }

        @Override
        protected ContactInfo getChildItem(int sectionNumber, int childNumber) {
            return groups.get(sectionNumber).get(childNumber);
        }

        @Override
        protected View getSectionView(int sectionNumber, View convertView, ViewGroup parent) {
            // The list mixes header and contact rows, so a recycled view is reused only if it has
            // the right type.
            GroupView view = convertView instanceof GroupView ? (GroupView) convertView : new GroupView(parent.getContext());
            view.setGroup(groups.get(sectionNumber).getName());
            return view;
        }

        @Override
        protected View getChildView(int sectionNumber, int childNumber, View convertView, ViewGroup parent) {
            ContactView view = convertView instanceof ContactView ? (ContactView) convertView : new ContactView(parent.getContext());
            ContactInfo info = getChildItem(sectionNumber, childNumber);
            // Unread messages are keyed by chat id, which equals the contact id. With three unread
            // messages, count is 3 and the text at index 2, the last one, is the preview; with no
            // entry, count is 0 and the preview is null.
            List<MessageInfo> unread = unreadByChatId.get(info.getId());
            int count = unread != null ? unread.size() : 0;
            view.setContactInfo(info, count > 0 ? unread.get(count - 1).getText() : null,
                    binder.getImsDataProvider().getImsInfo(info.getImsId()).getAccountType(), count);
            return view;
        }
    }
}
