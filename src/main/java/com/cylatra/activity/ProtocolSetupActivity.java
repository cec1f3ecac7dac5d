/*
 * Hosts ProtocolSetupFragment on its own, outside the setup wizard, with MainScreenActivity as
 * home. The fragment is added only on a fresh start, since after recreation the fragment manager
 * restores it and a second add would create a duplicate. Back first lets an open
 * EditProtocolFragment run onPrevButtonPress, then performs the normal back handling.
 */
package com.cylatra.activity;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cylatra.R;
import com.cylatra.activity.fragment.EditProtocolFragment;
import com.cylatra.kernel.MasterPageFragment;

public class ProtocolSetupActivity extends BaseActivity implements MasterPageFragment.ChangeFragmentStateListener {

    public static final String EXTRA_IMS_ID = "extra_ims_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHome(MainScreenActivity.class);

        setContentView(R.layout.activity_protocol_setup);

        if(savedInstanceState == null) {
            ProtocolSetupFragment fragment = new ProtocolSetupFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, fragment, fragment.getClass().getName())
                    .commit();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void stateChanged(MasterPageFragment pageFragment) {

    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                EditProtocolFragment.class.getName()
        );

        if(fragment != null && fragment instanceof EditProtocolFragment) {
            ((EditProtocolFragment) fragment).onPrevButtonPress();
        }

        super.onBackPressed();
    }
}
