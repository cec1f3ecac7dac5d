/*
 * Edits the proxy settings and passes them to NetService when the user leaves. onCreate binds the
 * preference fields, shows stored values as summaries, enables the fields only while the proxy is
 * on, and snapshots the stored values into previousSettings. Back checks that an enabled proxy has
 * a server name and an integer port; a failing check shows a dialog whose OK restores the snapshot
 * and closes without notifying the service, while a passing check sends storedProxyInfo to
 * NetService. A shutdown receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.cylatra.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.cylatra.R;
import com.cylatra.broadcast.ShutdownBroadcastReceiver;
import com.cylatra.kernel.Preferences;
import com.cylatra.kernel.ProxyInformation;
import com.cylatra.service.NetService;

public class ProxyPreferencesActivity extends BasePreferenceActivity {
    public static final String HTTP = "http";
    public static final String SOCKS4 = "socks4";
    public static final String SOCKS5 = "socks5";
    private BroadcastReceiver receiver;


    /**
     * Values stored when the screen opened; clearSettings writes them back when a dialog's OK
     * discards the edits.
     */
    private class PreviousSettings {
        boolean IS_USE;
        String SERVER_NAME;
        String TYPE;
        String PORT;
        String LOGIN;
        String PASSWORD;

        public PreviousSettings() {
        }
    }

    private PreviousSettings previousSettings = new PreviousSettings();

    private CheckBoxPreference proxyEnabled;
    private ListPreference proxyTypes;
    private EditTextPreference serverName;
    private EditTextPreference port;
    private EditTextPreference login;
    private EditTextPreference password;

    public interface OnProxyInfoChangeListener {
        public void proxyInfoChange(ProxyInformation info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHome(PreferencesActivity.class);
        addPreferencesFromResource(R.xml.proxy_preferences);
        proxyEnabled = (CheckBoxPreference) findPreference("USE_PROXY");
        proxyTypes = (ListPreference) findPreference("PROXY_TYPE");
        serverName = (EditTextPreference) findPreference("PROXY_SERVER_NAME");
        // Server name, port and login echo each new value into their summary; the password gets no
        // such listener, so its value never appears as a summary.
        serverName.setOnPreferenceChangeListener(new UpdateFieldContent());
        port = (EditTextPreference) findPreference("PROXY_PORT");
        port.setOnPreferenceChangeListener(new UpdateFieldContent());
        login = (EditTextPreference) findPreference("PROXY_LOGIN");
        login.setOnPreferenceChangeListener(new UpdateFieldContent());
        password = (EditTextPreference) findPreference("PROXY_PASSWORD");
        initFieldSummary();
        updateFieldEnabled();
        // The snapshot is read after the fields load, so it holds the values stored before any
        // edit on this screen.
        previousSettings.LOGIN = login.getText();
        previousSettings.PASSWORD = password.getText();
        previousSettings.PORT = port.getText();
        previousSettings.IS_USE = proxyEnabled.isChecked();
        previousSettings.SERVER_NAME = serverName.getText();
        previousSettings.TYPE = proxyTypes.getValue();
        receiver = new ShutdownBroadcastReceiver(this);
        registerReceiver(receiver, ShutdownBroadcastReceiver.intentFilter());
    }

    @Override
    public void onBackPressed() {
        boolean isAlert = false;
        // With the proxy off nothing is checked and the stored settings are applied. Example:
        // proxy on, server "proxy", port "80a" fails Integer.valueOf and shows the invalid-port
        // dialog, while port "8080" passes.
        if (proxyEnabled.isChecked() && !isFieldsFilled()) {
            isAlert = true;
            emptyFieldNotification();
        } else {
            if (proxyEnabled.isChecked() && isFieldsFilled()) {
                String portValue = port.getText();
                try {
                    // The parsed value is discarded; only whether the text parses matters.
                    Integer.valueOf(portValue);
                } catch (NumberFormatException e) {
                    isAlert = true;
                }
                if (isAlert) {
                    invalidPortNotification();
                }
            }
        }
        // Leaving goes ahead only when no dialog was shown, and the service is told before the
        // activity goes.
        if (!isAlert) {
            applyChangeSettings();
            super.onBackPressed();
        }

    }

    private void emptyFieldNotification() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.emptyField)
                .setCancelable(true)
                .setPositiveButton(R.string.forceEdit, new DialogInterface.OnClickListener() {
                    // Keeping on editing only closes the dialog; Back does the same because the
                    // dialog is cancelable.
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // OK reverts the stored settings to the snapshot and finishes directly,
                    // bypassing onBackPressed, so NetService is sent nothing.
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        clearSettings();
                        finish();
                    }
                }).setTitle(R.string.warning);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void invalidPortNotification() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.invalidPortValue)
                .setCancelable(true)
                .setPositiveButton(R.string.forceEdit, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // Same revert-and-close as in emptyFieldNotification.
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        clearSettings();
                        finish();
                    }
                }).setTitle(R.string.warning);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean isFieldsFilled() {
        String serverNameValue = serverName.getText();
        String portValue = port.getText();
        // The null checks come before equals; login and password are optional and not checked.
        return serverName.getText() != null && port.getText() != null &&
                !serverNameValue.equals("") && !portValue.equals("");
    }

    private void initFieldSummary() {
        // Summaries start from the stored values, empty when unset; the password only gets its
        // text set here.
        serverName.setSummary(Preferences.Strings.PROXY_SERVER_NAME.get(this, ""));
        port.setSummary(Preferences.Strings.PROXY_PORT.get(this, ""));
        login.setSummary(Preferences.Strings.PROXY_LOGIN.get(this, ""));
        password.setText(Preferences.Strings.PROXY_PASSWORD.get(this, ""));
    }

    private void updateFieldEnabled() {
        // All five fields follow the checkbox, so a disabled proxy leaves them visible but not
        // editable.
        boolean isUseProxy = proxyEnabled.isChecked();
        proxyTypes.setEnabled(isUseProxy);
        serverName.setEnabled(isUseProxy);
        port.setEnabled(isUseProxy);
        login.setEnabled(isUseProxy);
        password.setEnabled(isUseProxy);
    }

    private void applyChangeSettings() {
        changeProxyInfo(storedProxyInfo(this));
    }

    /**
     * The settings as the fields have stored them, as they are sent to NetService on leave and
     * read by it when it starts.
     */
    public static ProxyInformation storedProxyInfo(Context context) {
        // A null info is sent as a null proxy_info extra, which is how disabling the proxy is
        // signalled.
        ProxyInformation info = null;
        // The port is parsed from the stored string with a fallback of 0; the string fields
        // default to null when unset.
        if (Preferences.Booleans.USE_PROXY.get(context, false)) {
            info = new ProxyInformation();
            info.port = Preferences.fromString(PreferenceManager.getDefaultSharedPreferences(context),
                    Preferences.Strings.PROXY_PORT.name(), 0);
            info.password = Preferences.Strings.PROXY_PASSWORD.get(context, null);
            info.username = Preferences.Strings.PROXY_LOGIN.get(context, null);
            info.address = Preferences.Strings.PROXY_SERVER_NAME.get(context, null);
            info.type = Preferences.Strings.PROXY_TYPE.get(context, null);
        }
        return info;
    }

    private void changeProxyInfo(ProxyInformation info) {
        Intent intent = new Intent(this, NetService.class);
        // Sent with startService, so the service receives it even if it was not running.
        intent.putExtra("proxy_info", info);
        startService(intent);
    }

    private void clearSettings() {
        // Writes the snapshot back key by key, USE_PROXY included, undoing the changes made on
        // this screen.
        Preferences.Strings.PROXY_TYPE.set(this, previousSettings.TYPE);
        Preferences.Strings.PROXY_SERVER_NAME.set(this, previousSettings.SERVER_NAME);
        Preferences.Strings.PROXY_LOGIN.set(this, previousSettings.LOGIN);
        Preferences.Strings.PROXY_PASSWORD.set(this, previousSettings.PASSWORD);
        Preferences.Strings.PROXY_PORT.set(this, previousSettings.PORT);
        Preferences.Booleans.USE_PROXY.set(this, previousSettings.IS_USE);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference instanceof CheckBoxPreference) {
            // Recomputed after a checkbox tap so the fields follow USE_PROXY at once.
            updateFieldEnabled();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private class UpdateFieldContent implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            EditTextPreference field = (EditTextPreference) preference;
            // The summary is set from the new text, and returning true lets the preference store
            // it.
            field.setSummary((CharSequence) newValue);
            return true;
        }
    }

}
