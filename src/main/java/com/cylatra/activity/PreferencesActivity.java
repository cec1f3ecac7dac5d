/*
 * Settings screen built from the preferences XML resource. onCreate finds each preference by key
 * and loads its state from the app's Preferences store. onStop writes the lock time, notification
 * flags, and contact-list sort and grouping back to that store. Ringtone and vibration are enabled
 * only while notifications are checked, and this is re-checked after every preference click. A
 * receiver built with this activity is registered in onCreate and unregistered in onDestroy.
 */
package com.cylatra.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import com.cylatra.R;
import com.cylatra.broadcast.ShutdownBroadcastReceiver;
import com.cylatra.kernel.Preferences;
import com.cylatra.service.enums.Grouping;
import com.cylatra.service.enums.Sort;

public class PreferencesActivity extends BasePreferenceActivity {

    private ListPreference timeToMasterPassword;

    private RingtonePreference ringtonePreference;
    private CheckBoxPreference notificationsEnabled;
    private CheckBoxPreference vibrationEnabled;

    private ListPreference groupPref;
    private ListPreference sortPref;

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHome(MainScreenActivity.class);
        addPreferencesFromResource(R.xml.preferences);

        timeToMasterPassword = (ListPreference) findPreference("TIME_TO_MASTER_PASSWORD");

        notificationsEnabled = (CheckBoxPreference) findPreference("NOTIFICATIONS");
        vibrationEnabled = (CheckBoxPreference) findPreference("VIBRATE");

        ringtonePreference   = (RingtonePreference) findPreference("RINGTONE");

        sortPref = (ListPreference) findPreference("CONTACT_LIST_SORT");
        groupPref = (ListPreference) findPreference("CONTACT_LIST_GROUP");

        setupParanoidTime();
        setupNotifications();
        updateNotifications();

        // The result is set to OK up front, before any change is made.
        setResult(RESULT_OK);

        receiver = new ShutdownBroadcastReceiver(this);
        registerReceiver(receiver, ShutdownBroadcastReceiver.intentFilter());
    }

    private void setupParanoidTime() {
        // The lock-time list is usable only once a master password has been assigned; otherwise it
        // is disabled.
        if( Preferences.Booleans.MASTER_PASS_ASSIGNED.get(this, false)) {
            String[] array = getResources().getStringArray(R.array.timeSelectEntriesValues);
            // Selects the entry of the stored lock time; if none matches, the selection is left
            // unchanged.
            String defaultValue = String.valueOf(Preferences.Integers.SECONDS_TO_LOCK.get(this, 0));

            for(int i = 0; i < array.length; i++) {
                if(array[i].equals(defaultValue)) {
                    timeToMasterPassword.setValueIndex(i);
                    return;
                }
            }
        } else {
            timeToMasterPassword.setEnabled(false);
        }
    }

    private void applyParanoidTime() {
        String str = timeToMasterPassword.getValue();

        int value = 0;

        // The list value is parsed as seconds; a value that does not parse, or a missing value,
        // stores 0.
        try {
            value = new Integer(str);
        } catch (Exception e) {
        }

        Preferences.Integers.SECONDS_TO_LOCK.set(this, value);
    }

    private void setupNotifications() {
        notificationsEnabled.setChecked(
            Preferences.Booleans.NOTIFICATIONS_ENABLED.get(this, true)
        );

        vibrationEnabled.setChecked(
                Preferences.Booleans.VIBRATION_ENABLED.get(this, false)
        );
    }

    private void updateNotifications() {
        boolean enabled = notificationsEnabled.isChecked();

        vibrationEnabled.setEnabled(enabled);
        ringtonePreference.setEnabled(enabled);
    }

    private void applyNotifications() {
        Preferences.Booleans.NOTIFICATIONS_ENABLED.set(this, notificationsEnabled.isChecked());
        Preferences.Booleans.VIBRATION_ENABLED.set(this, vibrationEnabled.isChecked());
    }

    private void applyContactList() {
        // The list values must be Sort and Grouping constant names, since valueOf throws on
        // anything else. The store keeps the constant's ordinal, so the second constant stores 1.
        Preferences.Integers.SORT_TYPE.set(this, Sort.valueOf(sortPref.getValue()).ordinal());
        Preferences.Integers.GROUP_TYPE.set(this, Grouping.valueOf(groupPref.getValue()).ordinal());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Recomputes the dependent enabled states before the default handling, so unchecking
        // notifications greys out ringtone and vibration at once.
        updateNotifications();
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onStop() {
        // Values are written on every stop rather than on each change, so a setting changed here
        // reaches the store when the screen leaves the foreground.
        super.onStop();
        applyParanoidTime();
        applyNotifications();
        applyContactList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
