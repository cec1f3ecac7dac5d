package com.cylatra.activity.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cylatra.R;
import com.cylatra.activity.BaseActivity;
import com.cylatra.activity.INavigateActivity;
import com.cylatra.kernel.IMS;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.enums.Account;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.ims.ImsInfo;
import com.cylatra.util.Lang;
import com.cylatra.views.input.DataInputView;
import com.cylatra.views.input.ValidationException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Fragment for IM account editing/adding. Arguments: "id", the account to edit or -1 for a new
 * one, whose type is then the Account ordinal in "account".
 */
public class EditProtocolFragment extends BaseFragment implements View.OnClickListener, BaseActivity.NetServiceObserver {

    private List<DataInputView> dataInputViews;
    private View view;
    private int imsId;
    private Account account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means a new account.
        imsId = getArguments().getInt("id", -1);
        // Without "account", ordinal 0 is used; an ordinal out of range throws. For an edited
        // account, the stored type replaces this once the connection comes.
        account = Account.values()[getArguments().getInt("account", 0)];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createLayout(inflater, container);
        // The view is kept in a field because reconstructInputs runs later, from the connection
        // callback.
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fields are built once the accounts are at hand, since an edited account gives
        // their type and content.
        getBaseActivity().requireImsConnection(this);
    }

    @Override
    public void onConnectionEstablished(NetServiceBinder binder) {
        // Fields must be rebuilt for the stored type before they are filled, since loadSpecialIMS
        // fills only the views in dataInputViews.
        if (imsId != -1) {
            ImsInfo ims = binder.getImsDataProvider().getImsInfo(imsId);
            account = ims.getAccountType();
            reconstructInputs();
            loadSpecialIMS(ims);
        } else {
            reconstructInputs();
        }
    }

    /**
     * The fields each account type restores from; their content descriptions are the keys.
     */
    private static IMS.DataInputType[] getDataTypesToRestore(Account account) {
        switch (account) {
            case MOCK:
                return new IMS.DataInputType[] {IMS.DataInputType.LOGIN};
            case ICQ:
            case JABBER:
                return new IMS.DataInputType[] {IMS.DataInputType.LOGIN, IMS.DataInputType.PASSWORD,
                                                IMS.DataInputType.SERVER, IMS.DataInputType.PORT};
            default:
                return new IMS.DataInputType[] {IMS.DataInputType.LOGIN, IMS.DataInputType.PASSWORD};
        }
    }

    private void createLayout(LayoutInflater inflater, ViewGroup container) {

        view = inflater.inflate(R.layout.add_protocol_activity, container, false);

        view.findViewById(R.id.background).setBackgroundDrawable(
                getResources().getDrawable(
                        R.drawable.background_gradient));

        View okButton = view.findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
        okButton.setBackgroundDrawable(
                getResources().getDrawable(
                        R.drawable.button_next_bg));

        View cancelButton = view.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        cancelButton.setBackgroundDrawable(
                getResources().getDrawable(
                        R.drawable.button_prev_bg));

        // A host with its own navigation bar lends its buttons as Cancel and OK.
        if (getActivity() instanceof INavigateActivity) {
            // Hides the row holding the fragment's own OK button, since the host's bar now serves
            // instead.
            INavigateActivity navigateActivity = (INavigateActivity) getActivity();
            ((Button) navigateActivity.getNextButton()).setText(R.string.ok);
            ((Button) navigateActivity.getPrevButton()).setText(R.string.cancel);
            ((View) okButton.getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * Replaces every field with the ones the account type needs to restore, dropping values
     * already typed.
     */
    private void reconstructInputs() {
        dataInputViews = new LinkedList<DataInputView>();
        ViewGroup mountPoint = (ViewGroup) view.findViewById(R.id.scrollView);

        // Cleared first, so a repeated connection callback does not add a second set of fields.
        mountPoint.removeAllViews();

        for (IMS.DataInputType type : getDataTypesToRestore(account)) {
            DataInputView inputView = DataInputView.construct(type, getActivity());
            dataInputViews.add(inputView);
            mountPoint.addView(inputView);
        }
    }

    /**
     * Prefills the form from the account's restore arguments.
     */
    private void loadSpecialIMS(ImsInfo ims) {
        Map<String, String> data = new Hashtable<String, String>();
        Bundle restoreArgs = ims.getRestoreArgs();
        for (String key : restoreArgs.keySet()) {
            // Every value becomes a string: a stored port 5222 gives "5222", and a null value
            // gives "null".
            data.put(key, String.valueOf(restoreArgs.get(key)));
        }
        for (DataInputView inputView : dataInputViews) {
            inputView.loadDataFromRestoreMap(data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okButton:
                onNextButtonPress();
                break;
            case R.id.cancelButton:
                // Same as the host's previous button: the form closes with nothing saved.
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * Saves the account and closes the form, or shows what is wrong and stays.
     */
    public void onNextButtonPress() {
        // Without a provider (not yet connected), nothing is saved and the form stays open.
        ImsDataProvider provider = getBaseActivity().getImsDataProvider();
        Bundle dataMap = constructIMS();
        if (provider != null && dataMap != null) {
            String login = dataMap.getString("login");
            if (imsId == -1) {
                // The token is the type name plus the login, e.g. "JABBER:alice". An empty login
                // is left out of the bundle, which gives "JABBER:null". The returned id is kept,
                // so a second OK updates this account instead of adding another.
                imsId = provider.obtainImsIdByToken(account, dataMap, account.name() + ":" + login);
            } else {
                provider.setImsRestoreParams(imsId, dataMap);
            }
            // The login is also the display name; it is null when the login field was empty.
            provider.setImsDisplayName(imsId, login);
            getActivity().onBackPressed();
        }
    }

    /**
     * The host closes the form after this; nothing typed is kept.
     */
    public void onPrevButtonPress() {
    }

    /**
     * Returns null and shows an alert at the first field that fails validation. The bundle is
     * keyed by each view's content description, which must match the keys restore expects; empty
     * fields are left out, and the port is a number.
     */
    private Bundle constructIMS() {

        Bundle dataMap = new Bundle();

        for (DataInputView view : dataInputViews) {

            try {
                view.validate();
            } catch (ValidationException e) {
                // Only the first failing field is reported.
                alert(Lang.get(getActivity(), R.string.errorInField) + " \"" + view.getFieldName() + "\"");
                return null;
            }

            String key = view.getContentDescription().toString();
            String content = view.getContent().toString();
            // Integer.parseInt throws on non-digits or on values above 2147483647, so the port
            // field's validation has to reject those.
            if ("port".equals(key) && !"".equals(content)) {
                dataMap.putInt(key, Integer.parseInt(content));
            } else if (!"".equals(content)) {
                dataMap.putString(key, content);
            }

        }

        return dataMap;
    }

    private void alert(String string) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(string);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
