/*
 * Typed access to the app's default SharedPreferences. Each enum groups keys that hold one value
 * type, and each constant uses its own name() as the preference key, so renaming a constant leaves
 * the stored value under the old key. Writes go through commit, which saves synchronously on the
 * calling thread. fromString reads an integer that was stored as text.
 */
package com.cylatra.kernel;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.jetbrains.annotations.Nullable;

public abstract class Preferences {
    public enum Booleans {
        MASTER_PASS_ASSIGNED, SETUP_SUCCESS, NOTIFICATIONS_ENABLED, VIBRATION_ENABLED, HIDE_OFFLINE_CONTACTS, USE_PROXY, USER_DEFINED_MASTER;

        /**
         * def is returned only when the key is absent; a key holding another type makes getBoolean
         * throw ClassCastException.
         */
        public boolean get(Context context, boolean def) {
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getBoolean(this.name(), def);
        }

        public void set(Context context, boolean value) {
            SharedPreferences prefs = getSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(this.name(), value);
            // commit writes to storage before it returns, so calling set on the main thread blocks
            // it for the write.
            editor.commit();
        }

        public boolean contains(Context context) {
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.contains(this.name());
        }
    }

    public enum Integers {
        SECONDS_TO_LOCK, SORT_TYPE, GROUP_TYPE, SKIN_ID, CURRENT_SETUP_STEP;

        public int get(Context context, int defValue) {
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getInt(this.name(), defValue);
        }

        public void set(Context context, int value) {
            SharedPreferences prefs = getSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(this.name(), value);
            editor.commit();
        }

        public boolean contains(Context context) {
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.contains(this.name());
        }
    }

    public enum Strings {
        KEY_TEST, USER_ALIAS, STATUS, SLAVE_ENCRYPTED, TEST_DIGEST, TEST_ENCRYPTED, PROXY_SERVER_NAME, PROXY_LOGIN, PROXY_PASSWORD, PROXY_TYPE, PROXY_PORT,
        MASTER_PASSWORD, NEW_MASTER, DEFAULT_MASTER;

        public String get(Context context, @Nullable String defValue) {
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.getString(this.name(), defValue);
        }

        public void set(Context context, String value) {
            SharedPreferences prefs = getSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(this.name(), value);
            editor.commit();
        }

        public boolean contains(Context context) {
            SharedPreferences prefs = getSharedPreferences(context);
            return prefs.contains(this.name());
        }

        /**
         * Only the Strings keys offer removal.
         */
        public void remove(Context context) {
            SharedPreferences prefs = getSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(this.name());
            editor.commit();
        }
    }

    /**
     * Every key lives in the one default preferences file for the context's package.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep its own
     * reference or the listener may be collected.
     */
    public static void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener, Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Example: a stored "42" yields 42, while "abc" or a missing key yields def, because the parse
     * error is swallowed.
     */
    public static int fromString(SharedPreferences prefs, String key, int def) {
        String value = prefs.getString(key, null);
        if (value != null) {
            try {
                def = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return def;
    }
}
