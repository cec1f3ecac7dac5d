package com.cylatra.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.cylatra.R;
import com.cylatra.activity.fragment.ExtendedStatusFragment;

/**
 * Hosts ExtendedStatusFragment: each account's status and the extended-status text.
 */
public class ExtendedStatusActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragmentContainer);
        setContentView(container);
        setHome(MainScreenActivity.class);

        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new ExtendedStatusFragment()).commit();
        }
    }
}
