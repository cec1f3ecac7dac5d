/*
 * Gathers contacts whose avatars may need refreshing and processes them on one background worker
 * that is started on demand. Contacts arrive through enqueue, including every contact reported as
 * created. The worker drains the shared queue and parks contacts whose protocol is not logged in;
 * onStateChanged queues them again once that protocol logs in.
 */
package com.cylatra.kernel.avatars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cylatra.kernel.IMS;
import com.cylatra.kernel.IMSManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.Nullable;

public class AvatarChecker implements IMS.DirectListener {
    /**
     * Three days in milliseconds: 3 * 24 * 60 * 60 * 1000 = 259,200,000, small enough for the int
     * arithmetic done before widening to long.
     */
    static final long REFRESH_RATE_MS = 3 * 24 * 60 * 60 * 1000;
    /**
     * Longest wait, in seconds, for one download callback before the worker moves on.
     */
    protected static final int AWAIT_TIME_SEC = 8;

    protected Queue<IMS.Contact> contactQueue = new ConcurrentLinkedQueue<IMS.Contact>();
    protected Thread workerThread;
    private List<IMS.Contact> pendingContacts = new ArrayList<IMS.Contact>();
    private Context context;
    private final DbBridge dbBridge;

    public interface DbBridge {
        long getLastSavedTime(Context context, int contactId) throws NoEntryFoundException;
        void saveFetchResults(Context context, int contactId, @Nullable Bitmap bitmap, long timestamp);
    }
    public interface DownloadObserver {
        void notifyAvatarLoaded(IMS.Contact contact, Bitmap avatarImage);
        void notifyLoadingError(IMS.Contact contact);
    }

    public AvatarChecker(IMSManager manager, Context context, DbBridge dbBridge) {
        this.dbBridge = dbBridge;
        this.context = context;
    }

    public void enqueue(IMS.Contact contact) {
        contactQueue.add(contact);

        ensureThreadRunning(context);
    }

    private void ensureThreadRunning(Context context) {
        // The worker clears this field under the same lock when it exits, so the null check
        // decides whether a new thread is needed.
        synchronized (this) {
            if (workerThread == null) {
                workerThread = new WorkerThread(this, context, dbBridge);
                workerThread.start();
            }
        }
    }

    @Override
    public void onStateChanged(IMS ims) {
        if (ims.isLoggedIn()) {
            Iterator<IMS.Contact> iter = pendingContacts.iterator();

            while (iter.hasNext()) {
                IMS.Contact contact = iter.next();

                // Only contacts of the protocol that just logged in are moved back; removing
                // through the iterator keeps the loop valid.
                if (contact.getIms() == ims) {
                    iter.remove();
                    enqueue(contact);
                }
            }
        }
    }

    public void waitForContactReadiness(IMS.Contact contact) {
        pendingContacts.add(contact);
    }

    @Override
    public void onContactCrated(IMS.Contact contact) {
        enqueue(contact);
    }

    public static class NoEntryFoundException extends Exception {

        public NoEntryFoundException(String msg) {
            super(msg);
        }
    }

    public static class FetchResult {
        public Bitmap bitmap;
        public int contactId;
        public long createTime;

        public FetchResult(IMS.Contact contact) {
            this(contact, null);
        }

        /**
         * A null bitmap marks a failed download; createTime records when the callback arrived.
         */
        public FetchResult(IMS.Contact contact, @Nullable Bitmap bitmap) {
            this.bitmap = bitmap;
            contactId = contact.getId();
            createTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns null when the bytes cannot be decoded or decoding runs out of memory.
     */
    public static Bitmap createBitmap(byte[] imageArray) {
        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
        } catch (OutOfMemoryError e) {
        }
        return bmp;
    }
}
