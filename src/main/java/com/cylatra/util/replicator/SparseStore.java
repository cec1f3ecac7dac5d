/*
 * Indexes views by integer id in a SparseArray and also keeps them in a HashSet, so finding a
 * model's view is a direct id lookup while getViews returns the set. Subclasses map models and
 * views to ids through getModelId and getViewId, and a view matches a model when their ids are
 * equal. findModel still scans the given models linearly.
 */
package com.cylatra.util.replicator;

import android.util.SparseArray;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class SparseStore<Model, View> implements Store<Model, View> {

    private SparseArray<View> viewMap = new SparseArray<View>();
    private Set<View> viewSet = new HashSet<View>();

    @Override
    public View findView(Model model) {
        return viewMap.get(getModelId(model));
    }

    @Override
    public Model findModel(View view, Iterable<Model> models) {
        Model model = null;
        int id = getViewId(view);
        Iterator<Model> i = models.iterator();
        while (i.hasNext()) {
            Model modelToTest = i.next();
            if (id == getModelId(modelToTest)) {
                model = modelToTest;
                break;
            }
        }
        return model;
    }

    @Override
    public void addView(View view) {
        // A second view with an existing id replaces the first in viewMap, but both views stay in
        // viewSet.
        viewMap.put(getViewId(view), view);
        viewSet.add(view);
    }

    @Override
    public boolean removeView(View view) {
        // The result comes from viewSet alone, so it is false when the view was not registered
        // even if its id was in viewMap.
        viewMap.remove(getViewId(view));
        return viewSet.remove(view);
    }

    @Override
    public Collection<View> getViews() {
        return viewSet;
    }

    public View findView(int id) {
        return viewMap.get(id);
    }

    public abstract int getModelId(Model model);

    public abstract int getViewId(View view);

}
