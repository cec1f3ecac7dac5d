/*
 * Shows the user's IM accounts grouped by account type and lets them be added, edited or deleted.
 * The view is a vertical container of per-type groups, each a header followed by one ProtocolView
 * per account. The PlainStore creates rows through addImsToContainer and removes them, dropping
 * emptied groups. The Replicator is fed the provider's account list on resume, on connection and
 * whenever the account set changes. Tapping a row or choosing Edit from its context menu opens
 * EditProtocolFragment in this fragment's place, options-menu items open it for a new account of a
 * chosen type, and Delete goes through the data provider.
 */
package com.cylatra.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;
import com.cylatra.R;
import com.cylatra.activity.fragment.EditProtocolFragment;
import com.cylatra.kernel.MasterPageFragment;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.enums.Account;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.ims.ImsInfo;
import com.cylatra.util.replicator.PlainStore;
import com.cylatra.util.replicator.Replicator;
import com.cylatra.views.ProtocolView;

import java.util.List;

public class ProtocolSetupFragment extends MasterPageFragment implements ImsDataProvider.Listener, View.OnClickListener,
        BaseActivity.NetServiceObserver {
    /**
     * Root of the generated layout; null before onCreateView and after onDestroyView, which
     * onImsSetChanged checks before touching any view.
     */
    private LinearLayout container;
    /**
     * Last list fetched in onResume; kept so that a resume without a provider can still replay it
     * to the replicator.
     */
    private List<ImsInfo> imsInfoList;
    /**
     * Account id of the row whose context menu is open, or -1 when none; set in
     * onCreateContextMenu and reset after each context item.
     */
    private int selectedProtocolID = -1;
    private PlainStore<ImsInfo, ProtocolView> store = new PlainStore<ImsInfo, ProtocolView>() {
        @Override
        protected boolean compare(ProtocolView protocolView, ImsInfo imsInfo) {
            // Rows and accounts are matched by account id only, so an account whose name changes
            // keeps its existing row.
            return protocolView.getAccountID() == imsInfo.getId();
        }

        @Override
        public ProtocolView createView(ImsInfo imsInfo) {
            return addImsToContainer(imsInfo);
        }

        @Override
        public void destroyView(ProtocolView view) {
            // The parent is the per-type group built in addAccount, whose first child is the
            // header.
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
            // only the group header is left, so drop the whole group
            if (parent.getChildCount() == 1) {
                // The group's parent is the container, so removing the group lets addAccount
                // rebuild it with a fresh header when an account of that type appears again.
                ViewGroup superParent = (ViewGroup) parent.getParent();
                superParent.removeView(parent);
            }
        }
    };
    /**
     * Built on the store above, so its updates create and remove rows through those overrides.
     */
    private Replicator<ImsInfo, ProtocolView> replicator = new Replicator<ImsInfo, ProtocolView>(store);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        // Both casts throw ClassCastException unless the hosting activity is a BaseActivity that
        // also implements ChangeFragmentStateListener.
        this.listener = (ChangeFragmentStateListener) activity;
        BaseActivity a = (BaseActivity) activity;
        // Passes this fragment as the observer whose onConnectionEstablished feeds the provider's
        // list into the replicator.
        a.requireImsConnection(this);
        super.onAttach(activity);
    }

    @Override
    public void onConnectionEstablished(NetServiceBinder binder) {
        onImsSetChanged(binder.getImsDataProvider());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.manageAccounts);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(p);
        container.setPadding(17, 0, 17, 0);
        return container;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.contact_long_tap_menu, menu);
        if (v instanceof ProtocolView) {
            ProtocolView protocolView = (ProtocolView) v;
            selectedProtocolID = protocolView.getAccountID();
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_contact:
                editIms(selectedProtocolID);
                break;
            case R.id.delete_contact:
                deleteIms(selectedProtocolID);
                break;
        }
        // Reset after any item, so a stale id cannot carry over to a later selection.
        selectedProtocolID = -1;
        return super.onContextItemSelected(item);
    }

    private void createNewIms(int accountTypeIndex) {
        Bundle arg = new Bundle();
        // The id is -1 here, while editIms passes a real account id; account is the ordinal picked
        // in onOptionsItemSelected, e.g. Account.ICQ.ordinal() for the ICQ item.
        arg.putInt("id", -1);
        arg.putInt("account", accountTypeIndex);
        EditProtocolFragment f = new EditProtocolFragment();
        f.setArguments(arg);
        // The editor replaces whatever fills this fragment's parent view, and the back-stack entry
        // lets Back return to this list; getView() must be non-null, so this needs the view to
        // exist.
        ViewGroup parent = (ViewGroup) getView().getParent();
        getSherlockActivity().getSupportFragmentManager().beginTransaction()
                .replace(parent.getId(), f, f.getClass().getName()).addToBackStack(null).commit();
    }

    private void deleteIms(int id) {
        ImsDataProvider provider = ((BaseActivity) getActivity()).getImsDataProvider();
        // Without a provider the delete is skipped; the row itself is not touched here and is left
        // to the next replicator update.
        if (provider != null) {
            provider.removeImsInfo(id);
        }
    }

    private void editIms(int id) {
        Bundle arg = new Bundle();
        arg.putInt("id", id);
        EditProtocolFragment f = new EditProtocolFragment();
        f.setArguments(arg);
        ViewGroup parent = (ViewGroup) getView().getParent();
        getSherlockActivity().getSupportFragmentManager().beginTransaction()
                .replace(parent.getId(), f, f.getClass().getName()).addToBackStack(null).commit();
    }

    private ProtocolView addImsToContainer(ImsInfo info) {
        ProtocolView view = null;
        // Each account type has its own group id, which addAccount also assigns to the group
        // layout it creates.
        switch (info.getAccountType()) {
            case ICQ:
                view = addAccount(info, R.id.icqContainer);
                break;
            case GOOGLE_TALK:
                view = addAccount(info, R.id.gtalkContainer);
                break;
            case VK:
                view = addAccount(info, R.id.vkContainer);
                break;
            case JABBER:
                view = addAccount(info, R.id.jabberContainer);
                break;
            case FB:
                view = addAccount(info, R.id.fbContainer);
                break;
            case MOCK:
                view = addAccount(info, R.id.mockContainer);
                break;
        }
        // A long tap opens the context menu and a plain tap goes to onClick; both lead to the
        // editor for this account id.
        registerForContextMenu(view);
        view.setOnClickListener(this);
        return view;
    }

    private ProtocolView addAccount(ImsInfo info, int containerId) {
        // Finds an existing group for this type; the id set when the group is created is what
        // makes this lookup succeed for the second and later accounts of a type.
        LinearLayout layout = (LinearLayout) container.findViewById(containerId);
        ProtocolView v;
        if (layout != null) {
            v = new ProtocolView(getActivity());
            // An empty display name falls back to the token, e.g. display name "" with token
            // "12345" is listed as "12345".
            if (!info.getDisplayName().equals("")) {
                v.setLogin(info.getDisplayName());
            } else {
                v.setLogin(info.getToken());
            }
            v.setAccountID(info.getId());
            layout.addView(v);
        } else {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout = new LinearLayout(getActivity());
            layout.setLayoutParams(p);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setId(containerId);
            // The header is labelled with the account type's string resource and added before the
            // row, so destroyView can spot a header-only group by a child count of 1.
            LinearLayout l = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.protocol_group_header, null);
            TextView tName = (TextView) l.findViewById(R.id.textField);
            tName.setText(info.getAccountType().getStringId());
            v = new ProtocolView(getActivity());
            if (!info.getDisplayName().equals("")) {
                v.setLogin(info.getDisplayName());
            } else {
                v.setLogin(info.getToken());
            }
            v.setAccountID(info.getId());
            layout.addView(l);
            layout.addView(v);
            container.addView(layout);
        }
        return v;
    }

    @Override
    public void onResume() {
        dispatchStateChanged();
        // Refreshes from the provider when one is available, otherwise replays the previous list
        // so rows rebuilt after onDestroyView still appear.
        ImsDataProvider provider = ((BaseActivity) getActivity()).getImsDataProvider();
        if (provider != null) {
            imsInfoList = provider.enumImsInfo();
        }
        if (imsInfoList != null) {
            this.replicator.update(imsInfoList);
        }
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_new_protocol, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        // Each add item maps to an Account ordinal; the mock item uses R.id.mockContainer, the
        // same id as the mock group. Every item, handled or not, is reported as consumed.
        switch (item.getItemId()) {
            case R.id.mockContainer:
                createNewIms(Account.MOCK.ordinal());
                break;
            case R.id.icq:
                createNewIms(Account.ICQ.ordinal());
                break;
            case R.id.gtalk:
                createNewIms(Account.GOOGLE_TALK.ordinal());
                break;
            case R.id.jabber:
                createNewIms(Account.JABBER.ordinal());
                break;
            case R.id.facebook:
                createNewIms(Account.FB.ordinal());
                break;
            case R.id.vkontakte:
                createNewIms(Account.VK.ordinal());
                break;
        }
        return true;
    }

    @Override
    public void onImsDataChanged(ImsDataProvider provider, int id, int changesMask) {
        // Only the login label is refreshed, and only when a row for this account exists.
        ImsInfo info = provider.getImsInfo(id);
        ProtocolView protocolView = store.findView(info);
        if (protocolView != null) {
            // An empty display name falls back to the token, as in addAccount.
            protocolView.setLogin(info.getDisplayName().equals("") ? info.getToken() : info.getDisplayName());
        }
    }

    @Override
    public void onImsSetChanged(ImsDataProvider provider) {
        // Skipped while there is no view; onResume catches up when the view comes back.
        if (container != null) {
            List<ImsInfo> list = provider.enumImsInfo();
            replicator.update(list);
        }
    }

    @Override
    public void onImsError(ImsDataProvider provider, int id, ImsError error) {

    }

    @Override
    public void onDestroyView() {
        // A null container makes onImsSetChanged ignore updates, and emptying the store's view
        // list drops rows of the destroyed hierarchy so the next update recreates them in the new
        // container.
        container = null;
        store.getViews().clear();
        super.onDestroyView();
    }

    @Override
    public boolean isReadyToSwitch() {
        // Always true here; isReady is protected so a subclass can gate switching.
        return isReady();
    }

    @Override
    public void onNextButtonPress() {
        // nothing to do;
    }

    @Override
    public void onPrevButtonPress() {
        // nothing to do;
    }

    protected boolean isReady() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only account rows get this listener, in addImsToContainer.
        if (view instanceof ProtocolView) {
            ProtocolView protocolView = (ProtocolView) view;
            editIms(protocolView.getAccountID());
        }
    }
}
