/*
 * Gates subclass activities behind a master password. On every resume it checks the application's
 * secured state and either calls the subclass hook or launches the password prompt. A
 * non-cancelled prompt result marks access secured and keeps the returned password, while a cancel
 * finishes the activity. A shutdown receiver lives from onCreate to onDestroy.
 */
package com.cylatra.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import com.cylatra.app.Application;
import com.cylatra.broadcast.ShutdownBroadcastReceiver;
import com.cylatra.kernel.Preferences;
import com.cylatra.skin.SkinnableActivity;

public abstract class SecureActivity extends SkinnableActivity {

    private BroadcastReceiver shutdownBroadcastReceiver;
    private String master;
    private boolean alwaysAskMaster = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // execute init
        boolean setupSuccess = Preferences.Booleans.SETUP_SUCCESS.get(this, false);
        boolean masterAssigned = Preferences.Booleans.MASTER_PASS_ASSIGNED.get(this, false);

        // Once setup has finished but no master password was assigned, the auth manager is given
        // an empty master.
        if (setupSuccess && !masterAssigned) {
            Application.instance().getAuthManager().setEmptyMaster();
        }

        shutdownBroadcastReceiver = new ShutdownBroadcastReceiver(this);
        registerReceiver(shutdownBroadcastReceiver, ShutdownBroadcastReceiver.intentFilter());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When set, each start resets access to unsecured, so the following onResume shows the
        // prompt again.
        if (alwaysAskMaster) {
            Application.instance().getAccessController().setUnsecured();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Application.instance().isSecured()) {
            onResumeSecured();
        } else {
            Intent intent = new Intent().setClass(this, InputMasterPasswordActivity.class);
            // Request code 7 must match the check in onActivityResult.
            startActivityForResult(intent, 7);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(shutdownBroadcastReceiver);
    }

    public abstract void onResumeSecured();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7) {

            // Any result other than cancel is accepted as a successful entry.
            if (resultCode != RESULT_CANCELED) {
                Application.instance().getAccessController().setSecured();
                master = data.getExtras().getString(InputMasterPasswordActivity.MASTER_EXTRA);
            } else {
                finish();
            }
        }
    }

    public String getMaster() {
        // Stays null until the prompt returns successfully for this instance.
        return master;
    }

    public void setAlwaysAskMaster(boolean alwaysAskMaster) {
        this.alwaysAskMaster = alwaysAskMaster;
    }
}
