/*
 * Lists search results with one section per IMS account and reports a tapped result to the host
 * activity. The results arrive as a Parcelable array in the fragment arguments, set by
 * instantiate. They are only turned into an adapter once the base activity reports a service
 * connection, because the section headers need account names from the binder's ImsDataProvider.
 * The adapter may be built before or after the list view exists, so onCreateView and
 * showResultsDirect each attach whatever the other has ready. The host activity must implement
 * Support.
 */
package com.cylatra.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.activity.BaseActivity;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.ims.ImsInfo;
import com.cylatra.service.search.SearchResult;
import com.cylatra.service.search.SearchService;
import com.cylatra.views.SectionedListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener, BaseActivity.NetServiceObserver {
    @Nullable
    private SearchListAdapter adapter;

    @Nullable
    private ListView listView;

    @Nullable
    private Support support;

    /**
     * Each element must be a SearchResult, because onConnectionEstablished casts every element
     * back.
     */
    public static SearchResultsFragment instantiate(Parcelable[] searchResults){
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelableArray(SearchService.EXTRA_RESULTS, searchResults);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement Support.
        support = (Support) activity;
        // Registers this fragment so the base activity later calls onConnectionEstablished with
        // the service binder.
        getBaseActivity().requireImsConnection(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        support = null;
    }

    @Override
    public void onConnectionEstablished(NetServiceBinder binder) {
        Collection<SearchResult> results = null;
        if (getArguments() != null
                && getArguments().containsKey(SearchService.EXTRA_RESULTS)){
            Parcelable[] res = getArguments().getParcelableArray(SearchService.EXTRA_RESULTS);
            // Copies the array element by element into a list so it can be sorted and grouped.
            ArrayList<SearchResult> arrayList = new ArrayList<SearchResult>(res.length);
            for (Parcelable parcelable: res){
                arrayList.add((SearchResult) parcelable);
            }
                results = arrayList;
        }


        // When the arguments hold no results, no adapter is built and the list keeps showing its
        // empty view.
        if (results != null)
            showResultsDirect(results, binder.getImsDataProvider());
    }

    private void showResultsDirect(Collection<SearchResult> results, ImsDataProvider imsDataProvider) {
        adapter = new SearchListAdapter(results, imsDataProvider);
        // If the view does not exist yet, onCreateView attaches this adapter when it runs.
        if (listView != null){
            listView.setAdapter(adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_search_results, container, false);
        listView = (ListView) viewGroup.findViewById(R.id.searchResultsList);
        // This check runs only when assertions are enabled.
        assert listView != null;
        listView.setEmptyView(viewGroup.findViewById(R.id.emptyView));
        listView.setOnItemClickListener(this);
        // The adapter is still null before the connection is established; showResultsDirect
        // attaches it later.
        listView.setAdapter(adapter);
        return viewGroup;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Taps are ignored until the adapter exists and while no host is attached.
        if (adapter != null && support != null){
            SearchResult result = (SearchResult) adapter.getItem(i);
            support.onPickSearchResult(result);
        }
    }

    /**
     * A list row that shows a result's display name.
     */
    public static class SearchResultView extends FrameLayout {
        private TextView textView;

        public SearchResultView(Context context) {
            super(context);
            LayoutInflater.from(getContext()).inflate(R.layout.search_view, this);
            textView = (TextView) findViewById(R.id.token);
        }

        public void setSearchResult(SearchResult searchResult) {
            textView.setText(searchResult.getDisplayName());
        }
    }

    /**
     * One section: the IMS id, its display name, and the results with that id in sorted order.
     */
    private class ImsSearchResultGroup {
        public final ArrayList<SearchResult> results = new ArrayList<SearchResult>();

        public final int imsId;
        public final String name;

        private ImsSearchResultGroup(int imsId, String name) {
            this.imsId = imsId;
            this.name = name;
        }
    }

      private class SearchListAdapter extends SectionedListAdapter{
        private final ArrayList<ImsSearchResultGroup> groups = new ArrayList<ImsSearchResultGroup>();

         public SearchListAdapter(Collection<SearchResult> results, @NotNull ImsDataProvider imsDataProvider) {
             ArrayList<SearchResult> searchResults = new ArrayList<SearchResult>(results);
             // Orders results by ascending IMS id. Collections.sort is stable, so results with the
             // same id keep their input order. For example, ids 3, 1, 3 become 1, 3, 3.
             Collections.sort(searchResults, new Comparator<SearchResult>() {
                 @Override
                 public int compare(SearchResult searchResult, SearchResult searchResult1) {
                     return searchResult.getImsId() - searchResult1.getImsId();
                 }
             });

             // Results are sorted by IMS id, so each run of equal ids forms one section.
             ImsSearchResultGroup currentGroup = null;
             for (SearchResult result: searchResults){
                 int imsId = result.getImsId();
                 // A new section starts whenever the id changes. For the ids 1, 3, 3 this gives a
                 // section for 1 holding one result and a section for 3 holding two.
                 if (currentGroup == null || currentGroup.imsId != imsId){
                     // Looked up once per distinct id, and the display name becomes the section
                     // header text.
                     ImsInfo imsInfo = imsDataProvider.getImsInfo(imsId);
                     currentGroup = new ImsSearchResultGroup(imsId, imsInfo.getDisplayName());
                     groups.add(currentGroup);
                 }
                 currentGroup.results.add(result);
             }

         }

         /**
          * Removes the first equal occurrence from each section and drops sections that become
          * empty. The iterator's remove avoids a ConcurrentModificationException, and
          * notifyDataSetChanged then refreshes the list.
          */
         public void removeItem(SearchResult result){
             for (Iterator<ImsSearchResultGroup> iterator = groups.iterator(); iterator.hasNext();){
                 ImsSearchResultGroup resultGroup = iterator.next();
                 resultGroup.results.remove(result);
                 if (resultGroup.results.isEmpty()){
                     iterator.remove();
                 }
             }
             notifyDataSetChanged();
         }

         @Override
         protected int getSectionsCount() {
             return groups.size();
         }

         @Override
         protected int getSectionSize(int index) {
             return groups.get(index).results.size();
         }

         @Override
         protected View getSectionView(int index, View convertView, ViewGroup parent) {
             AccountHeaderGroupView view;
             // A recycled view is reused only when it is a header view; instanceof is already
             // false for null.
             if (convertView != null && convertView instanceof AccountHeaderGroupView){
                 view = (AccountHeaderGroupView) convertView;
             }
             else{
                 view = new AccountHeaderGroupView(parent.getContext());
             }

             view.setName(groups.get(index).name);
             return view;
         }

         @Override
         protected View getChildView(int sectionIndex, int childIndex, View convertView, ViewGroup parent) {
             SearchResultView resultView;
             // A recycled view is reused only when it is a result row of this type.
             if (convertView != null && convertView instanceof SearchResultView){
                 resultView = (SearchResultView) convertView;
             }
             else{
                 resultView = new SearchResultView(parent.getContext());
             }

             // getChildItem supplies the result that this row displays.
             resultView.setSearchResult(getChildItem(sectionIndex, childIndex));
             return resultView;
         }

         @Override
         protected SearchResult getChildItem(int sectionIndex, int childIndex) {
             return groups.get(sectionIndex).results.get(childIndex);
         }
     }

    public interface Support {
        public void onPickSearchResult(SearchResult searchResult);
    }

    /**
     * Section header view that shows the IMS account's display name.
     */
    private class AccountHeaderGroupView extends FrameLayout{
        private TextView nameField;

        public AccountHeaderGroupView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.protocol_group_header, this);
            nameField = (TextView) findViewById(R.id.textField);

        }

        public void setName(String name){
            nameField.setText(name);
        }
    }
}
