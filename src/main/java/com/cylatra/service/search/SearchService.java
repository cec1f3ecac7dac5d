/*
 * Android service that runs a text search across every IMS implementing Support and reports the
 * combined results through a swappable Notifier. Clients bind to get a Binder, choose a notifier
 * and start a search. An AsyncTask gets the IMSManager by briefly binding to NetService and then
 * queries each Support in turn, each with its own SearchCallbackImpl. A failing or slow Support is
 * logged and skipped, while failure to reach the IMSManager is reported as an error.
 */
package com.cylatra.service.search;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.cylatra.R;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.IMSManager;
import com.cylatra.service.NetService;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.util.Debug;
import com.cylatra.util.Lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchService extends Service implements ServiceConnection {
    public static final String EXTRA_RESULTS = "EXTRA_RESULTS";
    public static final String EXTRA_ERROR_MSG = "EXTRA_ERROR_MSG";

    private static final int CONNECTION_AWAIT_TIME_SEC = 5;

    /**
     * Bound to the looper of the thread that constructs the service; DirectNotifier uses it to
     * deliver listener calls.
     */
    private final Handler handler = new Handler();

    /**
     * Read only when a search ends, so a notifier set during a search receives that search's
     * outcome.
     */
    @NotNull
    private volatile Notifier notifier = new DegenerateNotifier();
    @Nullable
    private volatile CountDownLatch latch;
    @Nullable
    private volatile NetServiceBinder binder;

    private volatile State state = State.STANDBY;

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    public class Binder extends android.os.Binder {
        public void search(String text) {
            // Set on the calling thread before the task starts, so getState reports SEARCHING at
            // once; handleSearch sets it back to STANDBY.
            state = State.SEARCHING;

            AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... params) {
                    handleSearch((String) params[0]);
                    return null;
                }
            };
            task.execute(text);
        }

        /**
         * Adds an accepted result to the IMS it came from, found by the result's imsId, off the
         * calling thread.
         */
        public void setResultAccepted(SearchResult result, @Nullable String groupName) {
            AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
                @Override
                protected Void doInBackground(Object... params) {
                    SearchResult result = (SearchResult) params[0];
                    String groupName = (String) params[1];
                    SearchService.this.handleResultAccepted(result, groupName);
                    return null;
                }
            };
            task.execute(result, groupName);
        }

        public void doNotNotify() {
            notifier = new DegenerateNotifier();
        }

        public void notifyDirect(SearchService.Listener listener) {
            notifier = new DirectNotifier(listener, handler);
        }

        public void notifyExternal(Intent intent) {
            notifier = new StatusbarNotifier(SearchService.this, intent);
        }

        public State getState() {
            return state;
        }
    }

    protected void handleResultAccepted(SearchResult result, @Nullable String groupName) {
        try {
            IMSManager manager = locateImsManager();
            IMS ims = manager.findImsById(result.getImsId());
            // If the IMS found is not a Support, including when it is null, nothing is added.
            if (ims instanceof SearchService.Support) {
                ((Support) ims).add(result, groupName);
            }
        } catch (LocationException ex) {
            Debug.error(ex);
        }
    }

    /**
     * Runs on the AsyncTask thread and blocks for up to 10 seconds per Support, one after another;
     * three Supports can take 30 seconds plus the connection wait.
     */
    protected void handleSearch(String criteria) {
        try {
            Collection<SupportInfo> supports = retrieveSupportedIms();

            Collection<SearchResult> allResults = new ArrayList<>();
            for (SupportInfo supportInfo : supports) {
                SearchCallbackImpl callback = new SearchCallbackImpl(supportInfo.support, supportInfo.imsId);
                try {
                    callback.search(criteria);
                    allResults.addAll(callback.getResults());
                } catch (SearchException ex) {
                    // One Support failing or timing out loses only its own results; the search
                    // goes on with the rest.
                    Debug.error(ex);
                }
            }

            // State is reset before notifying, so a listener that checks getState sees STANDBY.
            state = State.STANDBY;
            notifier.notifySuccess(allResults);
        } catch (SearchException ex) {
            state = State.STANDBY;
            notifier.notifyError(ex.getMessage());
        }
    }

    @NotNull
    private Collection<SupportInfo> retrieveSupportedIms() throws SearchException {
        try {
            IMSManager manager = locateImsManager();
            return filterImsWithSearchSupport(manager);
        } catch (LocationException ex) {
            Debug.error(ex);
            // The detailed cause goes only to the log; the notifier gets the localized
            // internal-error text.
            throw new SearchException(Lang.get(this, R.string.internalError));
        }
    }

    /**
     * Synchronized so concurrent lookups don't bind and wait over each other. With no binder held,
     * it binds to NetService and waits up to 5 seconds for onServiceConnected. Success is decided
     * by whether binder was set, not by the await result.
     */
    private synchronized IMSManager locateImsManager() throws LocationException {
        NetServiceBinder binder = this.binder;
        if (binder != null) {
            return binder.locate(IMSManager.class);
        } else {
            try {
                bindService(new Intent(this, NetService.class), this, BIND_AUTO_CREATE | BIND_IMPORTANT);
                CountDownLatch latch = new CountDownLatch(1);
                this.latch = latch;
                latch.await(CONNECTION_AWAIT_TIME_SEC, TimeUnit.SECONDS);

                binder = this.binder;
                if (binder == null) {
                    throw new LocationException("Connection timeout");
                } else {
                    return binder.locate(IMSManager.class);
                }
            } catch (InterruptedException ex) {
                Debug.error(ex);
                throw new LocationException(ex);
            } finally {
                try {
                    // Unbinds on every path, including success, so each later lookup binds anew;
                    // an unregistered connection throws IllegalArgumentException, which is logged.
                    unbindService(this);
                } catch (IllegalArgumentException ex) {
                    Debug.error(ex);
                }
                // No disconnection is reported for an unbind, and the service may be gone with it.
                this.binder = null;
            }
        }
    }

    /**
     * Keeps each listed IMS that implements Support, paired with its id; null entries are skipped.
     */
    @NotNull
    private Collection<SupportInfo> filterImsWithSearchSupport(IMSManager manager) {
        Collection<SearchService.SupportInfo> supports = new ArrayList<SearchService.SupportInfo>();
        for (IMS ims : manager.listAllIms()) {
            if (ims != null && ims instanceof SearchService.Support) {
                supports.add(new SupportInfo(ims.getId(), (SearchService.Support) ims));
            }
        }
        return supports;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Counting down wakes locateImsManager; clearing the field leaves the next lookup to
        // install a fresh latch.
        binder = (NetServiceBinder) iBinder;
        if (latch != null) {
            latch.countDown();
            latch = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        binder = null;
    }

    /**
     * Pairs a Support with the id of its IMS, which becomes the imsId of every result it returns.
     */
    private static class SupportInfo {
        private final int imsId;
        private final SearchService.Support support;

        private SupportInfo(int imsId, SearchService.Support support) {
            this.imsId = imsId;
            this.support = support;
        }
    }

    /**
     * Passed to Support.search: the Support calls obtainSearchResult for each hit and ends with
     * notifyFinish or notifyError, which releases the waiting search.
     */
    public interface Observer {
        SearchResult obtainSearchResult();

        void notifyFinish();

        void notifyError(Throwable throwable);
    }

    /**
     * Implemented by an IMS that can search; canSearchRightNow is checked before each search, and
     * add receives results the user accepted.
     */
    public interface Support {
        boolean canSearchRightNow();

        void search(String criteria, Observer observer);

        void add(SearchResult result, @Nullable String groupName);
    }

    /**
     * Receives outcomes through DirectNotifier on the service's Handler thread.
     */
    public interface Listener {
        void onComplete(Collection<SearchResult> results);

        void onError(String errorMsg);
    }

    public enum State {
        SEARCHING, STANDBY
    }

    private class LocationException extends Exception {
        public LocationException(String message) {
            super(message);
        }

        private LocationException(Throwable throwable) {
            super(throwable);
        }
    }
}
