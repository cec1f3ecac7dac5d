package com.cylatra.activity;

import android.view.View;

/**
 * An activity with its own Prev/Next navigation bar, which the pages it hosts may relabel.
 */
public interface INavigateActivity {
    /**
     * The activity's own Next and Prev buttons, which hosted pages may relabel.
     */
    View getNextButton();

    View getPrevButton();

    View getNavigationPanel();
}
