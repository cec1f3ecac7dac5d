package com.cylatra.util.replicator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Brute force replicator for model-view pattern based data rebuilding
 * On update call it compares data model and the view is shown on the screen
 * If model changed it replicates data and removes deleted data
 */
public class Replicator<Model, View> {

    /**
     * Reused between update calls and cleared at the start of each one.
     */
    private List<View> viewsToRemove = new ArrayList<View>();
    private List<Model> modelsToAdd = new ArrayList<Model>();

    private Store<Model, View> store;

    public Replicator(Store<Model, View> store) {
        this.store = store;
    }

    /**
     * Makes the store's views match models: a view is created for each unmatched model and views
     * with no matching model are removed and destroyed. The models must be iterable more than
     * once.
     */
    public void update(Iterable<Model> models) {
        viewsToRemove.clear();
        modelsToAdd.clear();

        // add models
        for (Model model : models) {
            View view = store.findView(model);
            if (view == null) {
                modelsToAdd.add(model);
            }
        }

        // remove views
        for (View view : store.getViews()) {
            Model model = store.findModel(view, models);
            if (model == null) {
                viewsToRemove.add(view);
            }
        }

        // create
        for (Model model : modelsToAdd) {
            // Checked again so two equal models in one update produce only one view.
            View view = store.findView(model);
            if (view == null) {
                view = store.createView(model);
                store.addView(view);
            }
        }

        // destroy
        for (View view : viewsToRemove) {
            Model model = store.findModel(view, models);
            // destroyView runs only when removeView reports the view was actually present.
            if (model == null && store.removeView(view)) {
                store.destroyView(view);
            }
        }
    }

    public void clear() {
        Collection<View> views = store.getViews();
        // Iterates a copy because removeView changes the store's collection.
        for (View view : new ArrayList<View>(views)) {
            if (store.removeView(view)) {
                store.destroyView(view);
            }
        }
    }

    public Collection<View> getViews() {
        return store.getViews();
    }

}
