/*
 * Loads contact avatars one at a time from a FIFO queue, trying the cache before asking the
 * contact's IMS. Only the head of the queue is in flight, and state is LOADING_WAIT while its
 * result is awaited. notifyAvatarLoaded or notifyLoadingError, reached from the IMS, the cache
 * path or a ten-second timeout, pop the head, go idle and start the next.
 */
package com.cylatra.kernel;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.cylatra.util.Debug;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class OldAvatarLoader extends AvatarLoader {

    public static enum State {
        IDLE,
        LOADING_WAIT,
    }

    /**
     * The head is the contact being loaded; it is removed only when its load finishes or fails.
     */
    private Queue<Contact> contactsToLoad = new LinkedList<Contact>();
    private List<Contact> awaitForConnection = new LinkedList<Contact>();
    private State state = State.IDLE;
    /**
     * Set when the avatar is requested from the IMS rather than found in the cache, so only such
     * results are written back to the cache.
     */
    private boolean cacheLoadingFail = false;
    private Cache cache;

    private static final long LOADING_AVATAR_TIMEOUT = 10000L;

    @Override
    public boolean enqueue(Contact contact) {
        // Always accepts, even a contact already queued, and starts loading at once if idle.
        contactsToLoad.offer(contact);
        loadNext();
        return true;
    }

    @Override
    public void dequeue(Contact contact) {

    }

    @Override
    public void setCache(Cache cache) {
        this.cache = cache;
    }

    private boolean isIdle() {
        return state == State.IDLE;
    }

    private void loadNext() {
        if (isIdle() && !contactsToLoad.isEmpty()) {
            Contact contact = contactsToLoad.peek();
            if (cache != null) {
                Bitmap bitmap = cache.search(contact);
                if (bitmap != null) {
                    Debug.verbose(OldAvatarLoader.class, "Cache used");
                    // Set before the synchronous notify, which only accepts results while not
                    // idle.
                    state = State.LOADING_WAIT;
                    notifyAvatarLoaded(contact, bitmap);
                    return;
                }
            }
            cacheLoadingFail = true;
            IMS ims = contact.getIMS();
            if (ims instanceof Support) {
                Support ams = (Support) ims;
                state = State.LOADING_WAIT;
                // If the IMS never answers, stopWaitingTask reports an error for the head after
                // LOADING_AVATAR_TIMEOUT.
                handler.postDelayed(stopWaitingTask, LOADING_AVATAR_TIMEOUT);
                ams.loadAvatar(this, contact);
            } else {
                // Silently don't load avatar
                contactsToLoad.remove();
                loadNext();
            }
        }
    }

    /**
     * Ignored unless contact is the same object as the queue head and a load is pending, so a late
     * reply for a contact no longer at the head is dropped.
     */
    @Override
    public synchronized void notifyAvatarLoaded(Contact contact, Bitmap avatar) {
        Contact contact2Load = contactsToLoad.peek();
        if (contact2Load == contact && contact != null && !isIdle()) {
            Debug.verbose(OldAvatarLoader.class, "Avatar loaded for "+contact.getUID());
            releaseTimer();
            Drawable av = new BitmapDrawable(avatar);
            contact.setAvatar(av);
            contact.dispatchChanged();
            if (cacheLoadingFail && cache != null) {
                cacheLoadingFail = false;
                cache.put(contact, avatar);
            }
            contactsToLoad.poll();
            state = State.IDLE;
            loadNext();
        }
    }

    @Override
    public synchronized void notifyLoadingError(Contact contact) {
        Contact contact2Load = contactsToLoad.peek();
        if (contact2Load == contact && contact != null && !isIdle()) {
            Debug.verbose(OldAvatarLoader.class, "Error loading avatar for "+contact.getUID());
            releaseTimer();
            contactsToLoad.poll();
            state = State.IDLE;
            loadNext();
        }
    }

    private Handler handler = new Handler();
    private Runnable stopWaitingTask = new Runnable() {
        @Override
        public void run() {
            notifyLoadingError(contactsToLoad.peek());
        }
    };

    private void releaseTimer() {
        handler.removeCallbacks(stopWaitingTask);
    }
}
