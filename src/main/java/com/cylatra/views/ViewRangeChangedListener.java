package com.cylatra.views;

import android.view.View;

/**
 * ViewRangeChangedListener is a listener that will be informed when
 * the first or last visible view in a ListView changes.
 */
public interface ViewRangeChangedListener
{
    /**
     * Indices are positions in the list adapter, and the views are the views currently shown for
     * those positions.
     */
    public void onViewRangeChanged(int firstVisibleItem,
            View firstVisibleView,
            int lastVisibleItem,
            View lastVisibleView);
}
