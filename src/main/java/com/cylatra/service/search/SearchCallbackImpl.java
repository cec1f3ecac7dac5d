/*
 * Runs one blocking search against a single Support and collects its results. search passes this
 * object to the Support as its Observer, then waits on the inherited latch until notifyFinish or
 * notifyError releases it or the time limit passes. Each result handed out is tagged with this
 * callback's imsId.
 */
package com.cylatra.service.search;

import java.util.ArrayList;
import java.util.List;

class SearchCallbackImpl extends LatchCallback implements SearchService.Observer {
    /**
     * 10 * 1000 = 10000 ms, the longest one Support may take before search reports a timeout.
     */
    private static final long SEARCH_TIME_MAX_MS = 10 * 1000;

    private final List<SearchResult> results = new ArrayList<SearchResult>();
    private final SearchService.Support support;
    private final int imsId;

    private volatile Throwable error;

    public SearchCallbackImpl(SearchService.Support support, int imsId) {
        this.support = support;
        this.imsId = imsId;
    }

    @Override
    public SearchResult obtainSearchResult() {
        SearchResult result = new SearchResult(imsId);
        results.add(result);
        return result;
    }

    public void search(String criteria) throws SearchException {
        if (!support.canSearchRightNow()) {
            throw new SearchException(support + " can't search right now");
        }

        support.search(criteria, this);
        if (await(SEARCH_TIME_MAX_MS)) {
            if (error != null) {
                throw new SearchException(error);
            }
        } else {
            throw new SearchException("Timeout exceeded for " + support);
        }
    }

    public List<SearchResult> getResults() {
        return results;
    }

    @Override
    public void notifyFinish() {
        finish();
    }

    @Override
    public void notifyError(Throwable throwable) {
        // Stored before finish so the waiting thread sees the error once await returns.
        error = throwable;
        finish();
    }
}
