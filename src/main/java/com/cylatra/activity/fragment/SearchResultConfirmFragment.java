/*
 * Shows one search result's metainfo as a read-only list next to a spinner of group names, and on
 * the confirm button passes the result and the chosen group to the host activity. The result is
 * read in onCreate from the fragment arguments, or failing that from the saved state. The host
 * must implement Support: it is held from onAttach to onDetach and supplies the group names while
 * the view is built. The spinner's first entry stands for "without group" and is passed on as a
 * null group name.
 */
package com.cylatra.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.cylatra.R;
import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.search.SearchResult;
import com.cylatra.views.MetainfoView;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchResultConfirmFragment extends BaseFragment{
    public static final String EXTRA_SEARCH_RESULT = "extra_search_result";

    @Nullable
    private SearchResult result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            // Arguments take precedence over saved state; if neither bundle is present, result
            // stays null and the list gets no adapter.
            result = getArguments().getParcelable(EXTRA_SEARCH_RESULT);
        }
        else if (savedInstanceState  != null){
            result = savedInstanceState.getParcelable(EXTRA_SEARCH_RESULT);
        }
    }

    @Nullable
    private IcsSpinner groupSpinner;

    @Nullable
    private Support support;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement Support.
        support = (Support) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the click handler skips calls into a host that is no longer attached.
        support = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_search_result_confirm, container, false);
        viewGroup.findViewById(R.id.confirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If any of the three is missing, the click does nothing. Selecting position 0
                // makes getSelectedItem return null, which onConfirmAdd accepts as "no group".
                if (result != null && support != null && groupSpinner != null){
                    support.onConfirmAdd(result, (String) groupSpinner.getSelectedItem());
                }
            }
        });
        ListView metainfoList = (ListView) viewGroup.findViewById(R.id.metainfoList);
        metainfoList.setEmptyView(viewGroup.findViewById(R.id.emptyView));
        // Without a result the list stays without an adapter.
        if (result != null)
            metainfoList.setAdapter(new MetainfoAdapter(result));

        groupSpinner = (IcsSpinner) viewGroup.findViewById(R.id.groupSpinner);
        if (support != null){
            // The group names are read once each time the view is created, and only while a host
            // is attached; otherwise the spinner has no adapter.
            groupSpinner.setAdapter(new GroupAdapter(support.onProvideGroupNames()));
        }

        return viewGroup;

    }


    public interface Support{
        public Collection<String> onProvideGroupNames();

        public void onConfirmAdd(@NotNull SearchResult searchResult, @Nullable String groupName);
    }

    private class GroupAdapter extends BaseAdapter{
        /**
         * The constructor replaces this list with its own copy, so later changes to the caller's
         * collection do not reach the spinner.
         */
        private ArrayList<String> realGroups = new ArrayList<String>();

        private GroupAdapter(Collection<String> realGroups) {
            this.realGroups = new ArrayList<String>(realGroups);
        }

        @Override
        public int getCount() {
            // One extra slot for the "without group" entry. For example, three group names give a
            // count of 4, and positions 1 to 3 map to list indices 0 to 2.
            return realGroups.size() + 1;
        }

        // Position 0 is the "without group" entry and yields null.
        @Override
        public String getItem(int i) {
            return i == 0 ? null : realGroups.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup viewGroup) {
            return inflateTextView(viewGroup, position, com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            return inflateTextView(viewGroup, position, com.actionbarsherlock.R.layout.sherlock_spinner_item);
        }

        /**
         * A new view is inflated on every call and convertView is not reused. The null item at
         * position 0 is shown as the localized withoutGroup string.
         */
        private View inflateTextView(ViewGroup viewGroup, int i, int layoutId){
            Context context = viewGroup.getContext();
            TextView textView = (TextView) LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
            String name = getItem(i);
            if (name == null){
                name = context.getResources().getString(R.string.withoutGroup);
            }
            textView.setText(name);
            return textView;
        }
    }

    /**
     * Builds two parallel lists in enum order, skipping TOKEN and every metainfo the result has no
     * value for. Both lists are appended together, so keys.get(i) always pairs with values.get(i).
     */
    private static class MetainfoAdapter extends BaseAdapter{
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<Metainfo> keys = new ArrayList<Metainfo>();

        private MetainfoAdapter(@NotNull SearchResult searchResult) {
            for (Metainfo metainfo: Metainfo.values()){
                if (metainfo == Metainfo.TOKEN)
                    continue;
                if (searchResult.getMetainfo(metainfo) != null){
                    values.add(searchResult.getMetainfo(metainfo));
                    keys.add(metainfo);
                }
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so the list only displays values and cannot be clicked or
            // selected.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public Object getItem(int i) {
            // No item object is exposed; getView reads the parallel lists directly.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            MetainfoView metainfoView;
            // A recycled view is reused only when it is a MetainfoView; instanceof is already
            // false for null.
            if (convertView != null && convertView instanceof  MetainfoView){
                metainfoView = (MetainfoView) convertView;
            }
            else {
                metainfoView = new MetainfoView(viewGroup.getContext());
            }
            metainfoView.set(keys.get(i), values.get(i));
            return metainfoView;
        }
    }
}
