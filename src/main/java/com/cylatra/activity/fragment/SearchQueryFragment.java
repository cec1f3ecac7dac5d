/*
 * Search form with a query field and a button that passes any non-empty query to the host
 * activity's Support.doSearch. The field starts with the saved text if there is one, else the
 * query put in the arguments by instantiate. Its text is stored back into the instance state under
 * the same key.
 */
package com.cylatra.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.util.Nulls;

import org.jetbrains.annotations.Nullable;

public class SearchQueryFragment extends BaseFragment {
    public interface Support {
        void doSearch(String query);
    }

    private static final String EXTRA_QUERY = "extra_query";

    @Nullable private Support support;
    @Nullable private TextView queryTextView;

    /**
     * Stores the query in the arguments, where onCreateView reads it to prefill the field.
     */
    public static SearchQueryFragment instantiate(String query) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_QUERY, query);
        SearchQueryFragment f = new SearchQueryFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement Support, or this cast throws ClassCastException.
        support = (Support) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        support = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_search_query, container, false);

        vg.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (support != null && queryTextView != null) {
                    String query = queryTextView.getText().toString();
                    // Only an exactly empty query is skipped; a query of spaces is still sent.
                    if (!"".equals(query)) {
                        support.doSearch(query);
                    }
                }
            }
        });

        queryTextView = (TextView) vg.findViewById(R.id.searchQuery);
        // The saved state is offered before the arguments, so the same key serves both.
        Bundle bundle = Nulls.firstNotNull(savedInstanceState, getArguments());
        if (bundle != null && bundle.containsKey(EXTRA_QUERY)) {
            queryTextView.setText(bundle.getString(EXTRA_QUERY));
        }

        return vg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (queryTextView != null) {
            // A null outState gets a new Bundle so the text can still be written.
            if (outState == null) {
                outState = new Bundle();
            }
            outState.putString(EXTRA_QUERY, queryTextView.getText().toString());
        }
        super.onSaveInstanceState(outState);
    }
}
