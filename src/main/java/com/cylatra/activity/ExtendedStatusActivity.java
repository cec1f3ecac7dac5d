package com.cylatra.activity;

import android.os.Bundle;

import com.cylatra.R;

/**
 * Hosts ExtendedStatusFragment: each account's status and the extended-status text.
 */
public class ExtendedStatusActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.extended_status_activity);
        // Home leads back to the contact list, closing the screens above it.
        setHome(MainScreenActivity.class);
    }
}
