/*
 * Inflates a single fixed layout and keeps no state, arguments or listeners.
 */
package com.cylatra.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylatra.R;

public class SearchInProgressFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_in_progress, container, false);
    }
}
