/*
 * Empties the checker's contact queue one contact at a time and stops when the queue is empty. For
 * a contact whose protocol can load avatars and whose last fetch is missing or at least three days
 * old, it asks the protocol to download, then blocks on a latch until a DownloadObserver callback
 * arrives or the wait times out. Callback results collect in a concurrent queue and are written
 * through DbBridge.
 */
package com.cylatra.kernel.avatars;

import android.content.Context;
import android.graphics.Bitmap;

import com.cylatra.kernel.AvatarLoader;
import com.cylatra.kernel.IMS;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class WorkerThread extends Thread implements AvatarChecker.DownloadObserver {
    private final AvatarChecker avatarChecker;
    private Queue<AvatarChecker.FetchResult> fetchResults = new ConcurrentLinkedQueue<AvatarChecker.FetchResult>();
    private Context context;
    private AvatarChecker.DbBridge dbBridge;
    private CountDownLatch latch;

    public WorkerThread(AvatarChecker avatarChecker, Context context, AvatarChecker.DbBridge dbBridge) {
        this.context = context;
        this.avatarChecker = avatarChecker;
        this.dbBridge = dbBridge;
    }

    @Override
    public void run() {
        IMS.Contact contact;

        while (!avatarChecker.contactQueue.isEmpty()) {
            contact = avatarChecker.contactQueue.poll();

            if (needToLoadAvatar(contact)) {
                if (contact.getIms().isLoggedIn()) {
                    loadNow(contact);
                } else {
                    avatarChecker.waitForContactReadiness(contact);
                }
            }
        }

        synchronized (avatarChecker) {
            // Clearing the reference lets the next enqueue start a fresh worker.
            avatarChecker.workerThread = null;
        }
    }

    private boolean needToLoadAvatar(IMS.Contact contact) {
        if (contact == null || contact.getIms() == null ||
                !(contact.getIms() instanceof AvatarLoader.Support)) {
            return false;
        }

        boolean needed = true;
        long fetchTime;

        try {
            fetchTime = dbBridge.getLastSavedTime(context, contact.getId());
            // With no saved entry, needed stays true. Example: a fetch 2 days ago is 172,800,000
            // ms old, below 259,200,000, so no load; at 3 days or more the avatar is loaded.
            needed = System.currentTimeMillis() - fetchTime >= AvatarChecker.REFRESH_RATE_MS;
        } catch (AvatarChecker.NoEntryFoundException e) {
        }

        return needed;
    }

    private void loadNow(IMS.Contact contact) {
        request(contact);

        // After a timeout nothing is saved here; a late result stays queued and is written after
        // the next timely callback, because saveResults drains every entry.
        if (countdown()) {
            saveResults();
        }

    }

    private void saveResults() {
        AvatarChecker.FetchResult res;

        while (!fetchResults.isEmpty()) {
            res = fetchResults.poll();
            if (res != null) {
                dbBridge.saveFetchResults(context, res.contactId, res.bitmap, res.createTime);
            }
        }
    }

    private void request(IMS.Contact contact) {
        // Each request gets a new latch with a count of one, which the next callback releases.
        latch = new CountDownLatch(1);
        ((AvatarLoader.Support)contact.getIms()).loadAvatar(this, contact);
    }

    private boolean countdown() {
        boolean fired = false;
        try {
            latch.await(AvatarChecker.AWAIT_TIME_SEC, TimeUnit.SECONDS);
            // await also returns on timeout, so only a count of zero means the callback arrived;
            // an interrupt yields false.
            if (latch.getCount() == 0) {
                fired = true;
            }
        } catch (InterruptedException e) {
        }
        return fired;
    }

    @Override
    public void notifyAvatarLoaded(IMS.Contact contact, Bitmap avatarImage) {
        fetchResults.add(new AvatarChecker.FetchResult(contact, avatarImage));
        latch.countDown();
    }

    @Override
    public void notifyLoadingError(IMS.Contact contact) {
        // A failure is still saved, with a null bitmap and the current time.
        fetchResults.add(new AvatarChecker.FetchResult(contact));
        latch.countDown();
    }
}
