/*
 * Forwards search outcomes to a SearchService.Listener by posting each call to a Handler, so the
 * listener runs on that Handler's thread instead of the search worker thread.
 */
package com.cylatra.service.search;

import android.os.Handler;

import java.util.Collection;

class DirectNotifier implements Notifier {
    private final SearchService.Listener listener;
    private final Handler handler;

    public DirectNotifier(SearchService.Listener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void notifySuccess(final Collection<SearchResult> results) {
        // The results collection is captured as is and read later, when the handler thread runs
        // the post.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(results);
            }
        });
    }

    @Override
    public void notifyError(final String errorMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(errorMsg);
            }
        });
    }
}
