/*
 * Makes an activity's resource lookups go through ResourcesWrapper so the SkinManager's current
 * skin decides which drawables and colors load. Each getResources call compares both the base
 * Resources object and the current skin with the last ones seen.
 */
package com.cylatra.skin;

import android.content.res.Resources;
import android.os.Bundle;

import com.cylatra.activity.MemoryControlActivity;
import com.cylatra.app.Application;

public class SkinnableActivity extends MemoryControlActivity {

    private Skin skin;
    private Resources originalResources;
    private ResourcesWrapper resourcesWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        originalResources = getResources();
        skin = Application.instance().getSkinManager().getCurrentSkin();
    }

    @Override
    public Resources getResources() {
        Resources result = super.getResources();
        // A different base object than last time, including the first call, gets a fresh wrapper
        // built around it and the current skin.
        if (originalResources != result) {
            originalResources = result;
            skin = Application.instance().getSkinManager().getCurrentSkin();
            resourcesWrapper = new ResourcesWrapper(originalResources, skin);
        } else {
            // Picks up a skin switched through the manager since the last call by retargeting the
            // existing wrapper instead of building another.
            if (skin != Application.instance().getSkinManager().getCurrentSkin()) {
                skin = Application.instance().getSkinManager().getCurrentSkin();
                resourcesWrapper.setSkin(skin);
            }
        }
        return resourcesWrapper;
    }
}
