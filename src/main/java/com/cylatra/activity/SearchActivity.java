/*
 * Fragments are swapped in one container as the search moves from query to progress to results and
 * confirmation. The activity binds to SearchService and, once connected, registers itself to get
 * outcomes directly. On destroy it hands the service an intent back to itself before unbinding.
 * Group names for the confirmation step come from the NetService connection, which arrives
 * separately from the search binding. For that reason both binders are nullable and every use
 * checks them.
 */
package com.cylatra.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cylatra.R;
import com.cylatra.activity.fragment.SearchInProgressFragment;
import com.cylatra.activity.fragment.SearchQueryFragment;
import com.cylatra.activity.fragment.SearchResultConfirmFragment;
import com.cylatra.activity.fragment.SearchResultsFragment;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.contacts.GroupFactory;
import com.cylatra.service.contacts.GroupInfo;
import com.cylatra.service.search.SearchResult;
import com.cylatra.service.search.SearchService;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The contact search: query, progress, results and the confirmation of the one picked, run by
 * SearchService. While this screen exists it hears of the outcome directly; once it is gone the
 * outcome comes as a status-bar notification that opens it again with the results.
 */
public class SearchActivity extends BaseActivity implements SearchQueryFragment.Support, SearchResultsFragment.Support,
        SearchResultConfirmFragment.Support, SearchService.Listener, BaseActivity.NetServiceObserver, ServiceConnection {

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so a search started
     * before binding completes is ignored.
     */
    @Nullable
    private SearchService.Binder searchBinder;

    @Nullable
    private NetServiceBinder netServiceBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The container is built in code, so its id must be set before any fragment is placed in
        // R.id.fragmentContainer.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragmentContainer);
        setContentView(container);
        setHome(MainScreenActivity.class);

        requireContactsConnection(this);
        bindService(new Intent(this, SearchService.class), this, BIND_AUTO_CREATE);

        // Only on a fresh start; after recreation the fragment manager restores the fragment that
        // was showing.
        if (savedInstanceState == null) {
            // Extras come from the intent that reopens this screen. Results win over an error, and
            // with neither the empty query form is shown.
            Parcelable[] results = getIntent().getParcelableArrayExtra(SearchService.EXTRA_RESULTS);
            String error = getIntent().getStringExtra(SearchService.EXTRA_ERROR_MSG);
            if (results != null) {
                show(SearchResultsFragment.instantiate(results));
            } else if (error != null) {
                onError(error);
            } else {
                show(SearchQueryFragment.instantiate(""));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Passes the service an intent pointing back here before unbinding, so an outcome arriving
        // after this screen is gone can reopen it.
        if (searchBinder != null) {
            searchBinder.notifyExternal(new Intent(this, SearchActivity.class));
        }
        unbindService(this);
        super.onDestroy();
    }

    // The outcome may come while the screen is stopped.
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        searchBinder = (SearchService.Binder) iBinder;
        // Registering here routes outcomes straight to onComplete and onError of this activity.
        searchBinder.notifyDirect(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        searchBinder = null;
    }

    @Override
    public void onConnectionEstablished(NetServiceBinder binder) {
        netServiceBinder = binder;
    }

    @Override
    public void doSearch(String query) {
        // A query made before the service binds is dropped and the query page stays.
        if (searchBinder != null) {
            searchBinder.search(query);
            show(new SearchInProgressFragment());
        }
    }

    @Override
    public void onComplete(Collection<SearchResult> results) {
        // The typed array is sized to the collection, so toArray fills it instead of allocating
        // another.
        show(SearchResultsFragment.instantiate(results.toArray(new SearchResult[results.size()])));
    }

    @Override
    public void onError(String errorMsg) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        // After the message, the user is returned to an empty query form.
        show(SearchQueryFragment.instantiate(""));
    }

    @Override
    public void onPickSearchResult(SearchResult searchResult) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(SearchResultConfirmFragment.EXTRA_SEARCH_RESULT, searchResult);
        Fragment fragment = new SearchResultConfirmFragment();
        fragment.setArguments(arguments);
        // Unlike show, this goes on the back stack, so Back returns to the results list.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public Collection<String> onProvideGroupNames() {
        Collection<String> names = new ArrayList<String>();
        // Without the NetService connection yet, an empty list is returned rather than null.
        if (netServiceBinder != null) {
            for (GroupInfo group : netServiceBinder.locate(GroupFactory.class).getGroups()) {
                names.add(group.getName());
            }
        }
        return names;
    }

    @Override
    public void onConfirmAdd(@NotNull SearchResult searchResult, @Nullable String groupName) {
        if (searchBinder != null) {
            // Finishing leads to onDestroy, which hands the service the reopen intent and unbinds.
            searchBinder.setResultAccepted(searchResult, groupName);
        }
        finish();
    }
}
