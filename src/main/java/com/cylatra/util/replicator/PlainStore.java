/*
 * Implements the Store lookups by linear search, matching a view to a model through the subclass's
 * compare method. Views live in an ArrayList; findView and findModel return the first match or
 * null, so each lookup costs time proportional to the number of views or models. Subclasses still
 * supply createView and destroyView.
 */
package com.cylatra.util.replicator;

import java.util.ArrayList;
import java.util.Collection;

public abstract class PlainStore<Model, View> implements Store<Model, View> {

    private ArrayList<View> views = new ArrayList<View>();

    @Override
    public View findView(Model model) {
        View view = null;
        Collection<View> views = getViews();
        for (View testView : views) {
            if (compare(testView, model)) {
                view = testView;
                break;
            }
        }
        return view;
    }

    @Override
    public Model findModel(View view, Iterable<Model> models) {
        Model model = null;
        for (Model testModel : models) {
            if (compare(view, testModel)) {
                model = testModel;
                break;
            }
        }
        return model;
    }

    @Override
    public void addView(View view) {
        views.add(view);
    }

    @Override
    public boolean removeView(View view) {
        return views.remove(view);
    }

    @Override
    public Collection<View> getViews() {
        // The live list is returned, so a caller that removes views while iterating it must
        // iterate a copy.
        return views;
    }

    protected abstract boolean compare(View view, Model model);

}
