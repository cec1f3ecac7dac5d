package com.cylatra.activity;

import android.os.Bundle;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.skin.Skin;
import com.cylatra.skin.SkinManager;
import com.cylatra.views.SkinView;
import com.cylatra.views.chat.FlingFlipper;

/**
 * Activity for skin setup and preferences
 */
public class SkinSelectActivity extends MasterPageActivity implements SkinManager.Listener {

    private FlingFlipper flingFlipper;
    private SkinManager skinManager;
    private Skin prevSkin;

    public SkinSelectActivity() {
        // Layout first, then the pages used for next and previous in the setup flow.
        super(R.layout.skin_select_activity, ProtocolSetupPage.class, SplashScreen.class);
        skinManager = Application.instance().getSkinManager();
        // The skin in use on entry, so cancel can restore it after the user has flipped through
        // the others.
        prevSkin = skinManager.getCurrentSkin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        flingFlipper = (FlingFlipper) findViewById(R.id.flingFlipper);

        //add screens
        for (Skin s : skinManager.getSkins()) {

            SkinView skinView = new SkinView(this, s);
            flingFlipper.addView(skinView);

        }

        //scroll to saved position
        int savedSkin = skinManager.getCurrentSkinId();
        // Assumes skin ids equal positions in getSkins(), since views are added in that order.
        flingFlipper.snapToScreen(savedSkin);

        // When opened from preferences rather than the setup flow, the buttons become OK and
        // Cancel and simply close the activity.
        if (isPreferences()) {
            getNextButton().setText(R.string.ok);
            getPrevButton().setText(R.string.cancel);
        }
    }

    @Override
    public boolean onNextButtonPress() {
        skinManager.saveCurrentSkin(this);
        if (isPreferences()) {
            finish();
            // False keeps the base class from moving to the next page, because finish() already
            // ran.
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrevButtonPress() {
        skinManager.setCurrentSkin(prevSkin);
        if (isPreferences()) {
            finish();
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listens only while in front, so skin changes restyle this screen without holding the
        // activity after pause.
        skinManager.addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        skinManager.removeListener(this);
    }

    @Override
    public void onSkinChanged(SkinManager skinManager) {
        updateSkinnedElements();
    }

    private boolean isPreferences() {
        return "com.cylatra.action.PREFERENCES".equals(getIntent().getAction());
    }
}
