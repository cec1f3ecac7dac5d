package com.cylatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.cylatra.R;
import com.cylatra.kernel.Preferences;
import com.cylatra.service.NetService;

/**
 * The launcher: starts NetService, then leads to the setup wizard until it is finished, else to
 * the contact list; a locked profile first asks for the master password (SecureActivity).
 */
public class SplashScreen extends SecureActivity {

    /**
     * MasterPageActivity stores its step count here once the wizard is finished.
     */
    private static final int SETUP_FINISHED_STEP = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView splash = new ImageView(this);
        splash.setImageDrawable(getResources().getDrawable(R.drawable.splash));
        setContentView(splash);

        // Started rather than bound, so the service keeps running after this screen finishes.
        startService(new Intent(this, NetService.class));
    }

    @Override
    public void onResumeSecured() {
        Class<? extends Activity> next = MainScreenActivity.class;
        // A missing value counts as 0, so a fresh install always goes to the wizard.
        if (Preferences.Integers.CURRENT_SETUP_STEP.get(this, 0) < SETUP_FINISHED_STEP) {
            next = MasterPageActivity.class;
        }
        startActivity(new Intent(this, next));
        // Finished so that back from the next screen does not return here.
        finish();
    }
}
