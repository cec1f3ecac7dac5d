/*
 * A Resources subclass that passes every drawable and color id through a Skin before the lookup,
 * so an id the skin remaps loads its replacement instead; other lookups are left to the
 * superclass.
 */
package com.cylatra.skin;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesWrapper extends Resources {

    private Resources resources;
    private Skin skin;

    public ResourcesWrapper( Resources resources, Skin skin) {
        // Built on the base object's assets, metrics and configuration so replaced ids resolve
        // against the same package.
        super( resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        this.resources = resources;
        this.skin = skin;
    }

	@Override
	public Drawable getDrawable(int id) throws NotFoundException {
		return super.getDrawable( skin.getReplace( id));
	}

    @Override
    public int getColor(int id) throws NotFoundException {
        return super.getColor( skin.getReplace( id));
    }

    public Resources getBaseResources() {
        return resources;
    }

    public void setSkin( Skin skin) {
        this.skin = skin;
    }
}
