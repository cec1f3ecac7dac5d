/*
 * Decides when each contact's avatar is fetched again and runs those fetches in the background.
 * New contacts whose IMS implements Support become CheckTasks, which run on a pool of three
 * threads. If that IMS cannot load yet, they wait in delayedChecks, and IMS data changes carrying
 * REAL_STATUS release them. A task compares the stored fetch time with the clock, asks the IMS to
 * load and waits for the Observer callback. It then stores the result through DbBridge, due again
 * in three days when an avatar was found and in one day when none was.
 */
package com.cylatra.kernel.avatars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cylatra.kernel.IMS;
import com.cylatra.kernel.IMSManager;
import com.cylatra.service.ComponentExecutionContext;
import com.cylatra.service.TornadoComponent;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.ims.ImsInfo;
import com.cylatra.service.search.LatchCallback;
import com.cylatra.util.Debug;
import com.cylatra.util.TimeStamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.Nullable;

public class AvatarManager extends TornadoComponent implements ContactDataProvider.Listener, ImsDataProvider.Listener{
    /**
     * Evaluated in int arithmetic: 1000*60*60*24*3 is 259,200,000 ms, under Integer.MAX_VALUE,
     * then widened to long; a span of 25 days or more would overflow before widening.
     */
    private static final long REFRESH_TIME_WHEN_AVATAR_EXISTS = 1000 * 60 * 60 * 24 * 3; // 3 days
    private static final long REFRESH_TIME_WHEN_AVATAR_DOES_NOT_EXISTS = 1000 * 60 * 60 * 24; // 1 day
    public static final int LOADING_AWAIT_TIME_MS = 10000;

    private static final int MAX_LOADING_ATTEMPTS = 3;
    private static final int MAX_THREADS = 3;

    private final DbBridge dbBridge;
    /**
     * Tasks held back because their IMS could not load yet; every access takes this list's own
     * lock, since contact callbacks, IMS callbacks and worker threads all reach it.
     */
    private final Collection<CheckTask> delayedChecks = new ArrayList<CheckTask>();
    private final ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREADS);
    private final IMSManager imsManager;

    /**
     * Volatile so worker threads see stop() at once; it is read only at the start of run, so a
     * load already waiting is not cut short.
     */
    private volatile boolean stopped = false;

    public AvatarManager(ComponentExecutionContext context, IMSManager imsManager, DbBridge dbBridge) {
        super(context);
        this.imsManager = imsManager;
        this.dbBridge = dbBridge;
    }

    /**
     * Called when the service that owns the manager is destroyed: the checks not run yet are
     * dropped, so nothing is fetched or saved for accounts that are gone.
     */
    public void stop() {
        stopped = true;
    }

    @Override
    public void onImsDataChanged(ImsDataProvider sender, int imsId, int mask) {
        // Only changes carrying REAL_STATUS release held-back checks; each released task is removed
        // before it is queued so it runs once.
        if ((mask & ImsInfo.REAL_STATUS) != 0) {
            synchronized (delayedChecks) {
                Iterator<CheckTask> iterator = delayedChecks.iterator();
                while (iterator.hasNext()) {
                    CheckTask checkTask = iterator.next();
                    if (checkTask.canLoadAvatarRightNow()) {
                        iterator.remove();
                        executorService.execute(checkTask);
                    }
                }
            }
        }
    }

    @Override
    public void onImsSetChanged(ImsDataProvider sender) {
    }

    @Override
    public void onImsError(ImsDataProvider sender, int imsId, ImsError error) {}

    @Override
    public void onContactInfoChanged(ContactDataProvider sender, int id) {
    }

    @Override
    public void onContactSetChanged(ContactDataProvider sender, ContactDataProvider.TransactionInfo transactionInfo) {
        // Holding the lock across both loops keeps a release in onImsDataChanged from interleaving
        // with these additions and removals; delayCheck takes the same lock again, which Java
        // monitors allow.
        synchronized (delayedChecks) {
            for (ContactInfo contactInfo : transactionInfo.newContacts()) {
                if (supportsAvatars(contactInfo)) {
                    CheckTask checkTask = new CheckTask(contactInfo);
                    if (!checkTask.canLoadAvatarRightNow()) {
                        delayCheck(checkTask);
                    } else {
                        executorService.execute(checkTask);
                    }
                }
            }

            // Only held-back tasks are removed for deleted contacts, matched by contact id; tasks
            // already queued or running still run.
            for (ContactInfo contactInfo : transactionInfo.removedContacts()) {
                Iterator<CheckTask> iterator = delayedChecks.iterator();
                while (iterator.hasNext()) {
                    CheckTask checkTask = iterator.next();
                    if (checkTask.info.getId() == contactInfo.getId()) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    public boolean supportsAvatars(ContactInfo info) {
        IMS ims = getRelatedIms(info);
        return (null != ims) && ims instanceof Support;
    }

    protected void delayCheck(CheckTask checkTask) {
        synchronized (delayedChecks) {
            delayedChecks.add(checkTask);
        }
    }

    protected IMS getRelatedIms(ContactInfo info) {
        return imsManager.findImsById(info.getImsId());
    }

    protected void saveFetchResult(ContactInfo info, Bitmap bitmap, long nextFetchTimeOffset) {
        // Stores an absolute time: a missing avatar saved at clock time T is stored as T +
        // 86,400,000.
        dbBridge.saveFetchResults(getExecutionContext().getContext(), info.getId(), bitmap,
                nextFetchTimeOffset + System.currentTimeMillis());
    }

    /**
     * Returns the stored fetch time, which saveFetchResult sets as the next due time; with no
     * index entry it returns 0, so a contact never fetched is always due.
     */
    protected long getNextFetchTime(ContactInfo info) {
        long time = 0;
        try {
            time = dbBridge.getLastSavedTime(getExecutionContext().getContext(), info.getId());
        } catch (NoEntryFoundException ignored) {}
        return time;
    }

    private class CheckTask extends LatchCallback implements Runnable, Observer {
        private final ContactInfo info;
        private int attempts = 0;

        private CheckTask(ContactInfo info) {
            this.info = info;
        }

        @Override
        public void run() {
            TimeStamp timeStamp = Debug.measure("Avatar check for " + info.getDisplayName());
            try {
                // Both checks run again on every retry queued by notifyLoadingError.
                if (stopped || !needToLoadAvatar()) {
                    return;
                }

                if (!canLoadAvatarRightNow()) {
                    // The task goes back into the held-back list and runs again on the next IMS
                    // change with REAL_STATUS set.
                    delayCheck(this);
                } else {
                    loadAvatar();
                }
            } finally {
                timeStamp.finish();
            }
        }

        private boolean needToLoadAvatar() {
            long nextFetchTime = getNextFetchTime(info);
            return nextFetchTime <= System.currentTimeMillis();
        }

        public boolean canLoadAvatarRightNow() {
            // The cast holds because onContactSetChanged only creates tasks for Support IMSs; when
            // findImsById finds no IMS the result is false.
            Support ims = (Support) getRelatedIms(info);
            return (null != ims && ims.canLoadAvatarRightNow());
        }

        private void loadAvatar() {
            TimeStamp timeStamp = Debug.measure("Avatar loading for " + info.getDisplayName());
            ((Support)getRelatedIms(info)).loadAvatar(this, info.getToken());

            // Blocks this pool thread for up to LOADING_AWAIT_TIME_MS, 10 seconds, through the
            // inherited await; three slow loads occupy every thread in the pool for that time.
            await(LOADING_AWAIT_TIME_MS);
            timeStamp.finish();
        }

        @Override
        public void notifyAvatarLoaded(@Nullable Bitmap bitmap) {
            finish();
            if (null == bitmap) {
                // A null bitmap is saved too, so a contact without an avatar gets the shorter
                // one-day recheck instead of being retried at once.
                saveFetchResult(info, bitmap, REFRESH_TIME_WHEN_AVATAR_DOES_NOT_EXISTS);
            } else {
                saveFetchResult(info, bitmap, REFRESH_TIME_WHEN_AVATAR_EXISTS);
            }
        }

        @Override
        public void notifyLoadingError() {
            finish();
            // Errors raise attempts to 1 and then 2, both below MAX_LOADING_ATTEMPTS, and requeue
            // the task; the third error makes it 3 and the task is not queued again, so three
            // loads are tried in all.
            ++attempts;
            if (attempts < MAX_LOADING_ATTEMPTS) {
                executorService.execute(this);
            }
        }
    }

    /**
     * Allows to fetch and create avatar for a contact.
     */
    public interface Support {
        /**
         * Loads avatar for the contact identified by the token.
         *
         * Method does not assume any time boundaries, but the
         * {@link AvatarManager} implementation will be awaiting no longer than
         * {@link AvatarManager#LOADING_AWAIT_TIME_MS}.
         */
        void loadAvatar(Observer observer, String requestToken);

        /**
         * Checks whether IMS is ready to load avatars.
         */
        boolean canLoadAvatarRightNow();
    }

    /**
     * Receives the result of an avatar loading request.
     */
    public interface Observer {
        void notifyAvatarLoaded(@Nullable Bitmap bitmap);
        void notifyLoadingError();
    }

    /**
     * Provides data storage implementation for {@link AvatarManager} component.
     */
    public interface DbBridge {
        long getLastSavedTime(Context context, int id) throws NoEntryFoundException;
        void saveFetchResults(Context context, int id, @Nullable Bitmap bitmap, long fetchTime);
    }


    /**
     * Returns null both when BitmapFactory cannot decode the bytes and when decoding runs out of
     * memory.
     */
    public static Bitmap createBitmap(byte[] content) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
        } catch (OutOfMemoryError ignored) {}
        return bitmap;
    }


    @SuppressWarnings("serial")
    public static class NoEntryFoundException extends Exception {
        public NoEntryFoundException(String message) {
            super(message);
        }
    }
}
