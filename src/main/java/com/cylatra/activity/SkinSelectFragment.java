/*
 * Wizard page that lets the user flip through every available skin and keep one. The constructor
 * remembers the skin active when the page is created. Next applies and saves the skin on screen,
 * while Prev restores the remembered one without saving.
 */
package com.cylatra.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.kernel.MasterPageFragment;
import com.cylatra.skin.Skin;
import com.cylatra.skin.SkinManager;
import com.cylatra.views.SkinView;
import com.cylatra.views.chat.FlingFlipper;

/**
 * Wizard page for skin setup
 */
public class SkinSelectFragment extends MasterPageFragment {

    private FlingFlipper flingFlipper;
    private SkinManager skinManager;
    private Skin prevSkin;

    /**
     * Captured at construction, so Prev can restore the skin that was active before this page.
     */
    public SkinSelectFragment() {
        skinManager = Application.instance().getSkinManager();
        prevSkin = skinManager.getCurrentSkin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.skin_select_activity, container, false);

        flingFlipper = (FlingFlipper) view.findViewById(R.id.flingFlipper);

        //add screens
        for (Skin s : skinManager.getSkins()) {

            // Each view gets its skin's list position, so screen index equals skin index, which
            // snapToScreen and getCurrentScreen rely on.
            SkinView skinView = new SkinView(getActivity(), skinManager.getSkins().indexOf(s));
            flingFlipper.addView(skinView);

        }

        //scroll to saved position
        int savedSkin = skinManager.getCurrentSkinId();
        // Relies on the current skin id being the same index into getSkins().
        flingFlipper.snapToScreen(savedSkin);
        return view;
    }

    @Override
    public boolean isReadyToSwitch() {
        return true;
    }

    @Override
    public void onNextButtonPress() {
        // Sets the skin by screen index, which matches the skin's position in getSkins().
        skinManager.setCurrentSkin(flingFlipper.getCurrentScreen());
        skinManager.saveCurrentSkin(getActivity());
    }

    @Override
    public void onPrevButtonPress() {
        skinManager.setCurrentSkin(prevSkin);
    }
}
