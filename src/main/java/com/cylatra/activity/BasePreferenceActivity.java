package com.cylatra.activity;

import android.app.Activity;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import org.jetbrains.annotations.Nullable;

/**
 * Preference screen whose action bar home button leads to the screen given to setHome.
 */
public class BasePreferenceActivity extends SherlockPreferenceActivity {

    @Nullable
    private Class<? extends Activity> home;

    /**
     * Without this call the home button stays disabled and goHome passes every item on.
     */
    public void setHome(Class<? extends Activity> home) {
        this.home = home;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return BaseActivity.goHome(this, home, item) || super.onOptionsItemSelected(item);
    }
}
