/*
 * Shows one contact's details as a list: a header with the account name, one row per metainfo
 * entry loaded from the people content provider, and two footers for status and extended status.
 * The contact id comes from the activity's intent, and a CursorLoader queries that contact's
 * metainfo sorted by type. The footers and the header are filled when the service connection is
 * established, and the footers again whenever that contact's info changes.
 */
package com.cylatra.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.activity.BaseActivity;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.contacts.PeopleContentProvider;
import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.enums.Status;
import com.cylatra.util.Lang;
import com.cylatra.views.MetainfoView;

import org.jetbrains.annotations.Nullable;

public class MetainfoFragment extends BaseFragment implements
    LoaderManager.LoaderCallbacks<Cursor>,
    ContactDataProvider.Listener,
    BaseActivity.NetServiceObserver {

    /**
     * Stays 0 when the intent has no "metainfo_extra".
     */
    private int contactId;
    private MetainfoView mainStatusView;
    private MetainfoView extStatusView;
    private TextView accountName;
    private MetainfoCursorAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts with no cursor until the loader delivers one.
        adapter = new MetainfoCursorAdapter(getSherlockActivity());
        getBaseActivity().requireContactsConnection(this);
    }

    /* BaseFragment Methods */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The footer views are created here, before onCreateView adds them to the list.
        mainStatusView = new MetainfoView(activity);
        extStatusView = new MetainfoView(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The id is read before initLoader, because onCreateLoader binds it into the query.
        if (getActivity().getIntent().hasExtra("metainfo_extra")) {
            contactId = getActivity().getIntent().getIntExtra("metainfo_extra", 0);
        }
        getSherlockActivity().getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onConnectionEstablished(NetServiceBinder binder) {
        // The account name comes from the IMS the contact belongs to, through its account type's
        // string id.
        ContactInfo info = binder.getContactDataProvider().getContactInfo(contactId);
        updateDynamicViews(Lang.get(getActivity(),
            binder.getImsDataProvider().getImsInfo(info.getImsId()).getAccountType().getStringId()),
            info.getStatus(), info.getExtStatus());
    }

    private void updateDynamicViews(@Nullable String accountName, Status status, String extStatus) {
        // The footers are set only once the list exists, that is, after onCreateView.
        if (mainStatusView != null && listView != null && extStatusView != null) {
            mainStatusView.set(Lang.get(getActivity(), R.string.status),
                Lang.get(getActivity(), status.nameId));
            extStatusView.set(Lang.get(getActivity(), R.string.extendedStatus), extStatus);
        }
        // A null account name leaves the header as it is; onContactInfoChanged passes null.
        if (this.accountName != null && accountName != null) {
            this.accountName.setText(accountName);
        }
    }

    @Override
    public void onContactInfoChanged(ContactDataProvider provider, int id) {
        // Changes to other contacts are ignored.
        if (id == contactId) {
            ContactInfo info = provider.getContactInfo(id);
            updateDynamicViews(null, info.getStatus(), info.getExtStatus());
        }
    }

    @Override
    public void onContactSetChanged(ContactDataProvider provider, ContactDataProvider.TransactionInfo transaction) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_metainfo, container, false);

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.account_group_head, null);
        accountName = (TextView) view.findViewById(R.id.groupName);
        // The header and both footers are added as not selectable, and before setAdapter.
        listView.addHeaderView(view, null, false);
        listView.addFooterView(mainStatusView, null, false);
        listView.addFooterView(extStatusView, null, false);
        listView.setAdapter(adapter);

        return listView;
    }

    /* LoaderManager.LoaderCallbacks<Cursor> Methods */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects _id, type and value for rows whose contact_id equals this contact's id, which is
        // bound as a string, sorted by type ascending.
        return new CursorLoader(getSherlockActivity(), PeopleContentProvider.CONTENT_URI_METAINFO,
            new String[] {
                "_id",
                "type",
                "value"
            }, "contact_id = ?", new String[] { String.valueOf(contactId) },
            "type asc");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Goes through the overridden swapCursor, which refreshes the cached column indexes first.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        adapter.swapCursor(null);
    }

    private class MetainfoCursorAdapter extends CursorAdapter {

        /**
         * Column indexes cached for the current cursor, so bindView does not look them up for each
         * row.
         */
        private int typeCol;
        private int valueCol;

        private MetainfoCursorAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public boolean isEnabled(int position) {
            // No metainfo row can be clicked.
            return false;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return new MetainfoView(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((MetainfoView) view).set(Metainfo.values()[
                cursor.getInt(typeCol)], cursor.getString(valueCol));
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            // A null cursor keeps the old indexes; they go unused while the adapter has no rows.
            if (cursor != null) {
                typeCol = cursor.getColumnIndexOrThrow("type");
                valueCol = cursor.getColumnIndexOrThrow("value");
            }
            return super.swapCursor(cursor);
        }
    }
}
