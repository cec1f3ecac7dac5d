/*
 * Keeps an in-memory map of contacts keyed by UID and mirrors additions and removals into the
 * database in the background. load fills the map from a read connection on an AsyncTask and drops
 * every post made while it runs. postSaveContact and postRemoveContact only queue work and make
 * sure one DbWorkerThread is running. That thread drains both queues through a single write
 * connection, updates the map after each write, and ends when both queues are empty. Under the
 * holder's lock it then clears saverThread and starts a new worker if more items arrived.
 */
package com.cylatra.kernel.offline;

import android.content.Context;
import android.os.AsyncTask;

import com.cylatra.kernel.Contact;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.Nullable;

public class ContactHolder {

    private DbInterface<Contact> dbInterface;
    /**
     * Concurrent map because posting threads read it while the load task and the worker thread
     * write it.
     */
    private Map<String, Contact> presentContacts = new ConcurrentHashMap<String, Contact>();

    private Queue<Contact> contactsToSave = new ConcurrentLinkedQueue<Contact>();
    private Queue<Contact> contactsToRemove = new ConcurrentLinkedQueue<Contact>();
    /**
     * Guarded by the holder's lock, both in ensureThreadRunning and in the worker's synchronized
     * block; null means no worker is running.
     */
    private @Nullable Thread saverThread;

    /**
     * True from onPreExecute to onPostExecute of load; posts made in that window are dropped, not
     * queued.
     */
    private AtomicBoolean ignoreWrites = new AtomicBoolean(false);

    public ContactHolder(DbInterface<Contact> dbInterface) {
        this.dbInterface = dbInterface;
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the main thread, so load must be called
     * there; listener may be null.
     */
    public void load(Context context, final ProgressListener listener) {
        final AsyncTask<Void, Void, Void> load = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                ContactHolder.this.ignoreWrites.set(true);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                final DbReadConnection<Contact> connection = ContactHolder.this.dbInterface.openReadConnection(context);
                while (connection.hasNext()) {
                    final Contact contact = connection.readNext();
                    // put replaces by UID, so if two rows share a UID the one read last stays.
                    ContactHolder.this.presentContacts.put(contact.getUID(), contact);
                }

                connection.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                ContactHolder.this.ignoreWrites.set(false);
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
        load.execute();
    }

    /**
     * The presence check here only filters early; a contact posted twice before the worker inserts
     * it is caught by the worker's second check.
     */
    public void postSaveContact(Context context, Contact contact) {
        if (!this.ignoreWrites.get()) {
            if (!presentContacts.containsKey(contact.getUID())) {
                contactsToSave.add(contact);
                ensureThreadRunning(context);
            }
        }
    }

    /**
     * Removals are queued whether or not the contact is in the map.
     */
    public void postRemoveContact(Context context, Contact contact) {
        if (!this.ignoreWrites.get()) {
            contactsToRemove.add(contact);
            ensureThreadRunning(context);
        }
    }

    /**
     * Synchronized so that two threads posting at once cannot both see null and start two workers.
     */
    private synchronized void ensureThreadRunning(Context context) {
        if (this.saverThread == null) {
            this.saverThread = new DbWorkerThread(context);
            this.saverThread.start();
        }
    }

    private class DbWorkerThread extends Thread {

        private Context context;

        private DbWorkerThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            final DbWriteConnection<Contact> writeConnection = dbInterface.openWriteConnection(context);
            // Each pass handles at most one save and one removal, so 3 saves and 1 removal take
            // three passes, with the removal done in the first pass.
            while (!contactsToSave.isEmpty() || !contactsToRemove.isEmpty()) {
                final Contact contactToSave = contactsToSave.poll();
                if (contactToSave != null) {
                    // Checked again because the map may have changed since the contact was queued.
                    if (!presentContacts.containsKey(contactToSave.getUID())) {
                        writeConnection.insert(contactToSave);
                        // Marking the UID present after the insert makes later posts of the same
                        // contact skip the queue.
                        presentContacts.put(contactToSave.getUID(), contactToSave);
                    }
                }

                final Contact contactToRemove = contactsToRemove.poll();
                if (contactToRemove != null) {
                    writeConnection.remove(contactToRemove);
                    presentContacts.remove(contactToRemove.getUID());
                }
            }
            writeConnection.close();
            // An item queued after the loop ends but before this line finds saverThread still set
            // and starts no thread, so a new worker is started for it here.
            synchronized (ContactHolder.this) {
                saverThread = null;
                if (!contactsToSave.isEmpty() || !contactsToRemove.isEmpty()) {
                    ensureThreadRunning(context);
                }
            }
        }
    }

}
