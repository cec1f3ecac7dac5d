/*
 * Lets Replicator find, create, register, unregister and dispose of views for models without
 * knowing how views are stored or matched.
 */
package com.cylatra.util.replicator;

import java.util.Collection;

/**
 * Defines store implementation for Replicator
 */
public interface Store<Model, View> {

    public View findView(Model model);

    public Model findModel(View view, Iterable<Model> models);

    public View createView(Model model);

    public void addView(View view);

    public boolean removeView(View view);

    public void destroyView(View view);

    public Collection<View> getViews();

}
