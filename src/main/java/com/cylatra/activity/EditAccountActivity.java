package com.cylatra.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.kernel.ContactFactory;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.IMSSimpleListener;
import com.cylatra.kernel.oscar.ChattyIMS;
import com.cylatra.kernel.xmpp.FacebookIMS;
import com.cylatra.kernel.xmpp.GtalkIMS;
import com.cylatra.kernel.xmpp.JabberIMS;
import com.cylatra.kernel.xmpp.VkontakteIMS;
import com.cylatra.skin.SkinnableActivity;
import com.cylatra.util.Lang;
import com.cylatra.views.ImsToggle;
import com.cylatra.views.input.DataInputView;
import com.cylatra.views.input.ValidationException;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Activity for IM account editing/adding.
 */
public class EditAccountActivity extends SkinnableActivity implements View.OnClickListener {

    /**
     * Static so the edited or created IMS outlives this activity; it is read on create to prefill
     * the form and holds the result after finish. Cancel clears it to null.
     */
    public static IMS ims;

    /**
     * One slot per protocol toggle, filled in createLayout in the order ICQ, Jabber, Gmail, VK,
     * Facebook; index 0 is the default selection.
     */
    private ImsToggle buttons[] = new ImsToggle[5];
    private List<DataInputView> dataInputViews;
    private ProgressDialog progressDialog;
    private ImsTestListener imsTestListener;
    private IMS imsUnderTest;
    private ImsToggle selectedToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        createLayout();
        selectToggle(buttons[0]);
        reconstructInputs();

        // A test login still running across a rotation is handed over here, so its inputs are
        // restored and the progress dialog and listener are attached again.
        LastConfigurationInstance lastInstance = (LastConfigurationInstance) getLastNonConfigurationInstance();

        if (lastInstance != null && lastInstance.imsUnderTest != null) {
            loadSpecialIMS(lastInstance.imsUnderTest);
            setupImsTesting(lastInstance.imsUnderTest);
        } else {
            if (ims != null) {
                loadSpecialIMS(ims);
            }
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches the test listener so a login finishing after stop does not call back into a
        // stopped activity; the retained imsUnderTest is rebound in the next onCreate.
        if (imsUnderTest != null) {
            imsUnderTest.removeListener(imsTestListener);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        LastConfigurationInstance lastConfigurationInstance = new LastConfigurationInstance();
        lastConfigurationInstance.imsUnderTest = imsUnderTest;
        return lastConfigurationInstance;
    }

    /**
     * Keeps exactly one toggle checked, so getSelectedIMS stays non-null once a toggle has been
     * selected.
     */
    private void selectToggle(ImsToggle toggle) {
        for (ImsToggle t : buttons) {
            t.setChecked(t == toggle);
        }
        selectedToggle = toggle;
    }

    private IMS getSelectedIMS() {
        return selectedToggle != null ? selectedToggle.getIms() : null;
    }

    private void createLayout() {

        setContentView(R.layout.add_protocol_activity);

        findViewById(R.id.background).setBackgroundDrawable(
                getResources().getDrawable(
                        R.drawable.background_gradient));

        View okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(this);
        okButton.setBackgroundDrawable(
                getResources().getDrawable(
                        R.drawable.button_next_bg));

        View cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(this);
        cancelButton.setBackgroundDrawable(
                getResources().getDrawable(
                        R.drawable.button_prev_bg));

        buttons[0] = (ImsToggle) findViewById(R.id.icqToggle);
        buttons[1] = (ImsToggle) findViewById(R.id.jabberToggle);
        buttons[2] = (ImsToggle) findViewById(R.id.gmailToggle);
        buttons[3] = (ImsToggle) findViewById(R.id.vkToggle);
        buttons[4] = (ImsToggle) findViewById(R.id.fbToggle);

        buttons[0].setIms(new ChattyIMS());
        buttons[1].setIms(new JabberIMS());
        buttons[2].setIms(new GtalkIMS());
        buttons[3].setIms(new VkontakteIMS());
        buttons[4].setIms(new FacebookIMS());

        for (ImsToggle t : buttons) {
            t.setBackgroundDrawable(getResources().getDrawable(R.drawable.protocol_selector));
            t.setListener(new ImsToggle.CheckedListener() {
                @Override
                public void onChecked(ImsToggle ti, boolean isChecked) {
                    // Rebuilding the inputs only on a real change keeps typed text when the same
                    // toggle is tapped again.
                    if (isChecked && selectedToggle != ti) {
                        selectToggle(ti);
                        reconstructInputs();
                    }

                    if (!isChecked && selectedToggle == ti) {
                        // Unchecking the current toggle is undone, so one protocol always stays
                        // selected.
                        ti.setChecked(true);         //forbid uncheck
                    }
                }
            });
        }
    }

    /**
     * Replaces every field with the ones the selected protocol needs to restore, dropping values
     * already typed. A toggle must be selected first, or ims is null here.
     */
    private void reconstructInputs() {
        dataInputViews = new LinkedList<DataInputView>();
        ViewGroup mountPoint = (ViewGroup) findViewById(R.id.scrollView);
        IMS ims = getSelectedIMS();

        mountPoint.removeAllViews();

        for (IMS.DataInputType type : ims.getDataTypesToRestore()) {
            DataInputView inputView = DataInputView.construct(type, this);
            dataInputViews.add(inputView);
            mountPoint.addView(inputView);
        }
    }

    /**
     * Matches by protocol name, not identity, because the toggles hold their own IMS instances.
     * Returns null when no toggle carries that name.
     */
    private ImsToggle findToggleByIMS(IMS ims) {
        for (ImsToggle b : buttons) {
            if (b.getIms().getName().equals(ims.getName())) {
                return b;
            }
        }
        return null;
    }

    /**
     * Prefills the form from the IMS's own save map; an IMS with no matching toggle leaves the
     * form as it is.
     */
    private void loadSpecialIMS(IMS ims) {
        ImsToggle t = findToggleByIMS(ims);
        if (t != null) {
            selectToggle(t);
            reconstructInputs();

            Map<String, String> data = ims.save();
            for (DataInputView inputView : dataInputViews) {
                inputView.loadDataFromRestoreMap(data);
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okButton:
                constructAndTestIMS();
                break;
            case R.id.cancelButton:
                finishNegative();
                break;
        }
    }

    private void constructAndTestIMS() {
        IMS ims = constructIMS();
        if (ims != null) {
            testIms(ims);
        }
    }

    private void finishNegative() {
        ims = null;
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishPositive(IMS ims) {
        EditAccountActivity.ims = ims;
        setResult(RESULT_OK);
        finish();
    }

    private void testIms(final IMS ims) {
        setupImsTesting(ims);
        ims.login();
    }

    private void setupImsTesting(final IMS ims) {
        progressDialog = ProgressDialog.show(this, "", Lang.get(this, R.string.testingConnection), true, false);

        imsTestListener = new ImsTestListener();
        ims.addListener(imsTestListener);
        imsUnderTest = ims;
    }

    /**
     * Returns null and shows an alert at the first field that fails validation. The map is keyed
     * by each view's content description, which must match the keys restore expects.
     */
    private IMS constructIMS() {

        Map<String, String> dataMap = new Hashtable<String, String>();
        IMS ims = getSelectedIMS();
        IMS result = null;

        for (DataInputView view : dataInputViews) {

            try {
                view.validate();
            } catch (ValidationException e) {
                alert(Lang.get(this, R.string.errorInField) + " \"" + view.getFieldName() + "\"");
                result = null;
                return result;
            }
            
            dataMap.put(view.getContentDescription().toString(), view.getContent().toString());

        }

        try {
            // A fresh instance of the same class is built, so the toggle's template IMS is never
            // logged in or changed.
            result = ims.getClass().newInstance();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        if (result != null) {
            ContactFactory factory = Application.instance().getContactFactory();
            result.setFactory(factory);
            result.restore(dataMap);
            // Registered before the test login, so contacts created for this uid can be fabricated
            // while the test runs.
            factory.registerFabricator(result.getUid(), result.getFabricator());
        }

        return result;
    }

    private void alert(String string) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(string);
        AlertDialog alert = builder1.create();
        alert.show();
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Listener to catch IMS test.
     */
    private class ImsTestListener extends IMSSimpleListener {
        @Override
        public void onLogin(IMS ims) {
            // A successful test clears the test state and returns the IMS as the result.
            progressDialog.dismiss();
            ims.removeListener(this);
            imsUnderTest = null;
            imsTestListener = null;
            finishPositive(ims);
        }

        @Override
        public void onError(final IMS ims, Exception e) {
            progressDialog.dismiss();
            ims.removeListener(this);

            AlertDialog.Builder builder = new AlertDialog.Builder(EditAccountActivity.this);
            // Both buttons dismiss the dialog. Only forceAdd accepts the untested IMS; forceEdit
            // keeps the user on the form.
            builder.setMessage(R.string.couldNotConnect)
                    .setCancelable(false)
                    .setPositiveButton(R.string.forceEdit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.forceAdd, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finishPositive(ims);
                        }
                    });

            imsUnderTest = null;
            imsTestListener = null;

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Carries the IMS under test across a configuration change; null when no test is running.
     */
    private static class LastConfigurationInstance {
        @Nullable
        public IMS imsUnderTest;
    }
}
