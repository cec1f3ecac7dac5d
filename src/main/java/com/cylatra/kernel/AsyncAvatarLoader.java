/*
 * Loads contact avatars one at a time, queuing only contacts whose IMS is a Support. A background
 * task first searches the cache, and on a miss the Support loads the avatar and reports back
 * through notifyAvatarLoaded or notifyLoadingError. The state field gates tryNextLoad so a load
 * starts only from IDLE, and a handler timeout ends a stuck IMS load after 10 s. Contacts not yet
 * ready to chat leave the queue and return through onContactDataChanged.
 */
package com.cylatra.kernel;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;

import com.cylatra.util.Debug;

import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

public class AsyncAvatarLoader extends AvatarLoader implements Contact.Listener {
	
    /**
     * IDLE allows a new load; CACHE_SEARCH lasts from tryNextLoad until the cache result is
     * handled; IMS_LOADING lasts while a Support loads the avatar.
     */
    public static enum State { CACHE_SEARCH, IDLE, IMS_LOADING }

    /**
     * Pending contacts; every access goes through the synchronized helpers because NextLoadTask
     * reads the head on a background thread.
     */
    private LinkedList<Contact> contacts = new LinkedList<Contact>();
	private State state = State.IDLE;
    private Handler handler;

	public AsyncAvatarLoader(Handler handler) {
		this.handler = handler;
	}
    
	private class NoMoreContactsToFetch extends Exception {
	}

	/**
	 * Peeks without removing; the contact stays queued until its cache search finishes, its IMS
	 * load starts or it is dequeued.
	 */
	@NotNull
    private synchronized Contact fetchNextContact() throws NoMoreContactsToFetch {
		if (contacts.isEmpty()) {
			throw new NoMoreContactsToFetch();
		} else {
			return contacts.getFirst();
		}
	}
    
    private synchronized boolean hasReadyContacts() {
    	try {
			fetchNextContact();
			return true;
		} catch (NoMoreContactsToFetch noMoreContactsToFetch) {
			return false;
		}
    }

    private synchronized void addContact(@NotNull Contact contact) {
		contacts.add(contact);
	}

	private synchronized void removeContact(@NotNull Contact contact) {
		contacts.remove(contact);
	}
    
    /**
     * Only contacts whose IMS is a Support are queued; for any other contact it returns false and
     * queues nothing.
     */
    @Override
	public boolean enqueue(@NotNull Contact contact) {
        assert contact.getIMS() != null;
        if (contact.getIMS() instanceof Support) {
            addContact(contact);
            tryNextLoad();
            return true;
        } else {
            return false;
        }
	}

    /**
     * Only removes the contact from the queue; a load already started for it still completes.
     */
    @Override
	public void dequeue(@NotNull Contact contact) {
		removeContact(contact);
	}

    private void tryNextLoad() {
		Debug.info(AsyncAvatarLoader.class, "tryNextLoad() state = " + state.name());
        // A new load starts only from IDLE, so at most one load runs; its timeout replaces any
        // earlier one and is posted alongside it.
        if (state == State.IDLE && !contacts.isEmpty()) {
            Debug.info(AsyncAvatarLoader.class, "OK");
            state = State.CACHE_SEARCH;
            handler.post(startNextLoad);
            handler.removeCallbacks(abortAvatarLoadingTask);
            handler.postDelayed(abortAvatarLoadingTask, LOADING_AVATAR_TIMEOUT);
        }
	}

	@Override
	public void notifyAvatarLoaded(Contact contact, Bitmap bitmap) {
		Debug.warning(AsyncAvatarLoader.class, "notifyAvatarLoaded()");
		assert contact != null;
		assert bitmap != null;
		// Removal happens on the calling thread, but avatar creation is posted so it starts on the
		// handler's thread; the abort posted after it ends the load without waiting for the timeout.
		removeContact(contact);
		handler.post(new StartCreateAvatarTask(contact, bitmap));
		handler.removeCallbacks(abortAvatarLoadingTask);
		handler.post(abortAvatarLoadingTask);
	}
    
    /**
     * 10000 ms, i.e. 10 s; the timeout only ends a load in IMS_LOADING, because abortAvatarLoading
     * ignores other states.
     */
    private static final long LOADING_AVATAR_TIMEOUT = 10000L;
    
    /**
     * Runs on the handler; if the queue was emptied before it ran, the state falls back to IDLE so
     * a later enqueue can start a load.
     */
    private Runnable startNextLoad = new Runnable() {
		@Override
		public void run() {
			Debug.debug(AsyncAvatarLoader.class, "startNextLoad.run()");
			try {
				Contact contact = fetchNextContact();
				new NextLoadTask(contact).execute();
			} catch (NoMoreContactsToFetch e) {
				e.printStackTrace();
				state = State.IDLE;
			}
		}
	};

	private Runnable abortAvatarLoadingTask = new Runnable() {
		@Override
		public void run() {
			abortAvatarLoading();
		}
	};

    private class NextLoadTask extends AsyncTask<Void, Void, Bitmap> {
		
    	@NotNull
    	private Contact targetContact;

		private NextLoadTask(@NotNull Contact targetContact) {
			this.targetContact = targetContact;
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			Bitmap loadedBitmap;
			Cache cache = getCache();
			if (cache == null) {
			    loadedBitmap = null;
			} else {
			    try {
			        // Re-reads the head, so the search uses whatever contact is first now; with an
			        // empty queue the result is null and the earlier contact is treated as a cache
			        // miss.
			        targetContact = fetchNextContact();
			    	loadedBitmap = cache.search(targetContact);
			    } catch (NoMoreContactsToFetch e) {
			        loadedBitmap = null;
				}
			}
			return loadedBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				Debug.debug(AsyncAvatarLoader.class, "Cache not failed. Setting up bitmap...");
				removeContact(targetContact);
				// State is still CACHE_SEARCH here, so CreateAvatarTask does not write the bitmap
				// back into the cache; setting IDLE first would rewrite it.
				doCreateAvatar(targetContact, bitmap);
				state = State.IDLE;
				tryNextLoad();
			} else {
				if (targetContact.readyToChat()) {
					Debug.debug(AsyncAvatarLoader.class, "Cache failed. Start loading from IMS...");
					state = State.IMS_LOADING;
					// Leaves the queue now, so a load that times out is not retried ahead of the rest.
					removeContact(targetContact);
					Support support = (Support) targetContact.getIMS();
					support.loadAvatar(AsyncAvatarLoader.this, targetContact);
				} else {
					Debug.debug(AsyncAvatarLoader.class, "Cache failed. Waiting for contact readiness.");
                    removeContact(targetContact);
					// onContactDataChanged re-enqueues the contact once it becomes ready to chat.
					targetContact.addListener(AsyncAvatarLoader.this);
					state = State.IDLE;
					tryNextLoad();
				}
			}
		}
	}

    private void doCreateAvatar(@NotNull Contact contact, @NotNull Bitmap bitmap) {
		CreateAvatarTask createAvatarTask = new CreateAvatarTask(contact, state);
		createAvatarTask.execute(bitmap);
	}

	private class CreateAvatarTask extends AsyncTask<Bitmap, Void, Void> {
    	
		@NotNull
    	private Contact targetContact;
		@NotNull
		private State state;

		private CreateAvatarTask(@NotNull Contact targetContact, @NotNull State state) {
			this.targetContact = targetContact;
			this.state = state;
		}

		@Override
		protected Void doInBackground(Bitmap... bitmaps) {
			assert bitmaps.length == 1 && bitmaps[0] != null;
			Bitmap bitmap = bitmaps[0];
			Cache cache = getCache();
			
		   	// Bitmaps found in the cache are not written back; an IMS-loaded one is, since its
		   	// create task runs before the abort posted after it.
		   	if (state != State.CACHE_SEARCH && cache != null) {
				cache.put(targetContact, bitmap);
			}
			Drawable avatar = new BitmapDrawable(bitmap);
			targetContact.setAvatar(avatar);
			targetContact.dispatchChanged(handler);
			return null;
		}
    }
	
	@Override
	public void notifyLoadingError(Contact contact) {
		Debug.warning(AsyncAvatarLoader.class, "notifyLoadingError()");
		// Drops the contact without a retry and posts the abort, so the next load starts without
		// waiting for the timeout.
		removeContact(contact);
        handler.removeCallbacks(abortAvatarLoadingTask);
		handler.post(abortAvatarLoadingTask);
	}

	private void abortAvatarLoading() {
		if (state == State.IMS_LOADING) {
			Debug.warning(AsyncAvatarLoader.class, "abortAvatarLoading()");
			state = State.IDLE;
			tryNextLoad();
		}
	}

	@Override
	public void onContactDataChanged(Contact contact) {
		if (contact.readyToChat()) {
            // The listener is removed before enqueueing, so the contact is queued once rather than
            // on every later change.
            contact.removeListener(this);
			enqueue(contact);
		}
	}
    
    /**
     * Defers avatar creation to the handler's thread for notifyAvatarLoaded.
     */
    private class StartCreateAvatarTask implements Runnable {
    	
    	private Contact contact;
    	private Bitmap bitmap;
    	
        private StartCreateAvatarTask(Contact contact, Bitmap bitmap) {
    		this.contact = contact;
    		this.bitmap = bitmap;
    	}

		@Override
		public void run() {
			doCreateAvatar(contact, bitmap);
		}
	}
}
