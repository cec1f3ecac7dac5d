/*
 * Stores each key type as a Base64 string in the private shared-preferences file key-holder-store,
 * under the enum name.
 */
package com.cylatra.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylatra.app.Application;

import org.jetbrains.annotations.Nullable;
import org.jivesoftware.smack.util.Base64;

public class SharedPrefsKeyHolder implements KeyHolder {

    private SharedPreferences obtainPrefs() {
        // Depends on Application.instance(), so it works only after the application's onCreate has
        // run.
        return Application.instance().getSharedPreferences("key-holder-store", Context.MODE_PRIVATE);
    }

    public void save(Type type, @Nullable byte[] value) {
        final SharedPreferences prefs = obtainPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(type.name());
        } else {
            String b64Value = Base64.encodeBytes(value);
            editor.putString(type.name(), b64Value);
        }
        // commit writes synchronously, so a load right after this sees the change.
        editor.commit();
    }

    @Nullable
    public byte[] load(Type type) {

        final SharedPreferences prefs = obtainPrefs();
        String b64Value = prefs.getString(type.name(), null);

        // A missing entry, including one cleared by saving null, loads as null.
        return (b64Value == null) ? null : Base64.decode(b64Value);
    }
}
