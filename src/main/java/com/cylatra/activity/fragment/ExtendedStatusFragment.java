/*
 * Shows one row per IMS, grouped under one header per account type, where each row holds the IMS's
 * display name and a spinner of the statuses its account type offers, plus a single extended
 * status text field. Two store and replicator pairs build these views from the provider's IMS
 * list: account groups go into the container, and IMS rows go into their group. Rows are refreshed
 * on IMS data changes and rebuilt on set changes, but only while a view exists. On pause, each
 * row's selected status is sent to the provider with the field's current text.
 */
package com.cylatra.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.cylatra.R;
import com.cylatra.activity.BaseActivity;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.enums.Account;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Status;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.ims.ImsInfo;
import com.cylatra.util.replicator.Replicator;
import com.cylatra.util.replicator.SparseStore;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class ExtendedStatusFragment extends BaseFragment
    implements BaseActivity.NetServiceObserver, ImsDataProvider.Listener {

    /**
     * Group ids are the account type's ordinal on both the model and the view side, so all IMSs of
     * one type share a single header.
     */
    private final AccountGroupStore accountGroupStore = new AccountGroupStore();
    private final Replicator<ImsInfo, AccountView> accountViewReplicator = new Replicator<ImsInfo, AccountView>(accountGroupStore);
    /**
     * Kept as a field so onImsDataChanged and onPause can reach the rows by IMS id or as a whole,
     * not only through the replicator.
     */
    private final ImsStateStore imsStateStore = new ImsStateStore();
    private final Replicator<ImsInfo, ImsStateView> imsStateReplicator = new Replicator<ImsInfo, ImsStateView>(imsStateStore);

    /**
     * Holds the group views; it is null whenever no fragment view exists, and updateReplicators
     * treats that as "build nothing yet".
     */
    @Nullable private ViewGroup rootView;
    @Nullable private TextView extStatus;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Passes itself, as a NetServiceObserver, to the activity's requireImsConnection.
        getBaseActivity().requireImsConnection(this);
    }

    /**
     * With no container the replicators are left untouched, so a list that arrives early is not
     * lost: onCreateView asks the provider again.
     */
    private void updateReplicators(List<ImsInfo> imsInfoList) {
        if (rootView != null) {
            accountViewReplicator.update(imsInfoList);
            imsStateReplicator.update(imsInfoList);
        }
    }

    @Override
    public void onConnectionEstablished(NetServiceBinder binder) {
        // Both steps do nothing if the view is not created yet.
        updateReplicators(binder.getImsDataProvider().enumImsInfo());
        updateExtStatusText();
    }

    @Override
    public void onImsDataChanged(ImsDataProvider imsDataProvider, int id, int changes) {
        // Only the change bits in ImsStateView.MASK (display name and desired status) refresh a row;
        // other changes to an IMS leave it as it is.
        // The row may not exist yet: before the view, or for an IMS the replicators have not seen.
        ImsStateView view = imsStateStore.findView(id);
        if ((changes & ImsStateView.MASK) != 0 && view != null) {
            view.update();
        }
    }

    @Override
    public void onImsSetChanged(ImsDataProvider imsDataProvider) {
        // Only the rows are rebuilt here; the extended status text keeps whatever it shows.
        updateReplicators(imsDataProvider.enumImsInfo());
    }

    @Override
    public void onImsError(ImsDataProvider imsDataProvider, int id, ImsError error) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_extended_status, container, false);
        // rootView is the inner container, not the inflated root that is returned.
        rootView = (ViewGroup) v.findViewById(R.id.container);
        extStatus = (TextView) v.findViewById(R.id.extStatus);
        updateExtStatusText();
        // A connection made before this view found no container for the rows.
        ImsDataProvider imsDataProvider = getBaseActivity().getImsDataProvider();
        if (imsDataProvider != null) {
            updateReplicators(imsDataProvider.enumImsInfo());
        }
        return v;
    }

    /**
     * The rows belong to the destroyed view, so they are dropped to be built again in the next
     * one.
     */
    @Override
    public void onDestroyView() {
        // With rootView null, AccountGroupStore.destroyView no longer calls removeView on the old
        // container.
        rootView = null;
        extStatus = null;
        // IMS rows are cleared before the account groups that hold them.
        imsStateReplicator.clear();
        accountViewReplicator.clear();
        super.onDestroyView();
    }

    /**
     * Needs both a view and a provider; otherwise it does nothing.
     */
    private void updateExtStatusText() {
        ImsDataProvider imsDataProvider = getBaseActivity().getImsDataProvider();
        if (extStatus != null && imsDataProvider != null) {
            List<ImsInfo> infoList = imsDataProvider.enumImsInfo();
            // With no IMS the field keeps its current text. With several, only the first IMS's
            // desired extended status is shown.
            if (infoList.size() > 0) {
                extStatus.setText(infoList.iterator().next().getDesiredExtStatus());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // When there is no field, an empty string is sent as the extended status.
        String text = "";
        if (extStatus != null) {
            text = extStatus.getText().toString();
        }
        ImsDataProvider imsDataProvider = getBaseActivity().getImsDataProvider();
        if (imsDataProvider != null) {
            // Every row sends its own spinner choice, all with the same text; with no provider,
            // nothing is sent.
            for (ImsStateView view : imsStateStore.getViews()) {
                view.apply(imsDataProvider, text);
            }
        }
    }

    /**
     * Header for one account type. The IMS rows of that type are added to it as children by
     * ImsStateStore.createView.
     */
    private class AccountView extends LinearLayout {

        /**
         * Read by AccountGroupStore.getViewId as this group's key.
         */
        protected final Account account;

        private AccountView(Context context, Account account) {
            super(context);
            this.account = account;
            setOrientation(VERTICAL);
            LayoutInflater.from(context).inflate(R.layout.protocol_group_header, this);
            TextView name = (TextView) findViewById(R.id.textField);
            name.setText(account.getStringId());
        }
    }

    /**
     * Matches IMS entries to group views through the account type ordinal, so two IMSs of the same
     * type map to one group.
     */
    private class AccountGroupStore extends SparseStore<ImsInfo, AccountView> {

        @Override
        public int getModelId(ImsInfo modelItem) {
            return modelItem.getAccountType().ordinal();
        }

        @Override
        public int getViewId(AccountView view) {
            return view.account.ordinal();
        }

        @Override
        public AccountView createView(ImsInfo modelItem) {
            // Without a container the view is still created and returned, just not attached.
            AccountView view = new AccountView(getActivity(), modelItem.getAccountType());
            if (rootView != null) {
                rootView.addView(view);
            }
            return view;
        }

        @Override
        public void destroyView(AccountView view) {
            if (rootView != null) {
                rootView.removeView(view);
            }
        }
    }

    /**
     * Lists a fixed array of statuses, showing each one's nameId as its label.
     */
    private class StatusSpinnerAdapter extends BaseAdapter {

        private final Status[] values;

        private StatusSpinnerAdapter(Status[] values) {
            this.values = values;
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public Status getItem(int i) {
            return values[i];
        }

        @Override
        public long getItemId(int i) {
            // The id is the status's ordinal, not its position: for an array whose statuses have
            // ordinals 2 and 5, positions 0 and 1 report ids 2 and 5. This keeps ids fixed, as
            // hasStableIds promises.
            return values[i].ordinal();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new view is inflated on every call; the recycled view argument is not reused.
            TextView rv = (TextView) LayoutInflater.from(viewGroup.getContext())
                .inflate(com.actionbarsherlock.R.layout.sherlock_spinner_item, viewGroup, false);
            rv.setText(getItem(i).nameId);
            return rv;
        }

        @Override
        public View getDropDownView(int i, View view, ViewGroup viewGroup) {
            TextView rv = (TextView) LayoutInflater.from(viewGroup.getContext())
                .inflate(com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item, viewGroup, false);
            rv.setText(getItem(i).nameId);
            return rv;
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    private class ImsStateView extends FrameLayout {

        /**
         * Change bits that affect what a row shows; onImsDataChanged tests against this mask.
         */
        private static final int MASK = ImsInfo.DISPLAY_NAME | ImsInfo.DESIRED_STATUS;

        protected final ImsInfo info;
        private final TextView name;
        private final IcsSpinner spinner;

        public ImsStateView(Context context, ImsInfo info) {
            super(context);
            this.info = info;

            LayoutInflater.from(context).inflate(R.layout.view_ims_state, this);
            name = (TextView) findViewById(R.id.name);
            spinner = (IcsSpinner) findViewById(R.id.status);
            // The spinner offers only the statuses available to this IMS's account type.
            spinner.setAdapter(new StatusSpinnerAdapter(info.getAccountType().getAvailableStatuses()));

            // Fills the name and selection right away, so a new row shows current data before any
            // change event.
            update();
        }

        public void update() {
            name.setText(info.getDisplayName());
            spinner.setSelection(info.getDesiredStatus().ordinal());
        }

        public void apply(ImsDataProvider imsDataProvider, String extStatus) {
            // Sends the IMS id, the Status item selected in the spinner and the given extended
            // status text.
            imsDataProvider.setDesiredImsStatus(info.getId(),
                (Status) spinner.getSelectedItem(), extStatus);
        }
    }

    /**
     * Keyed by IMS id. A group view for the IMS's account type has to exist before a row can be
     * created, so the account replicator is updated first.
     */
    private class ImsStateStore extends SparseStore<ImsInfo, ImsStateView> {

        @Override
        public int getViewId(ImsStateView view) {
            // Both sides use the IMS id as the key.
            return view.info.getId();
        }

        @Override
        public int getModelId(ImsInfo model) {
            return model.getId();
        }

        @Override
        public ImsStateView createView(ImsInfo modelItem) {
            ImsStateView view = new ImsStateView(getActivity(), modelItem);
            // The row is added inside its account group, not directly to the container.
            accountGroupStore.findView(modelItem).addView(view);
            return view;
        }

        @Override
        public void destroyView(ImsStateView view) {
            // The account's group goes first when its last IMS does, and the row with it.
            AccountView group = accountGroupStore.findView(view.info);
            if (group != null) {
                group.removeView(view);
            }
        }
    }
}
