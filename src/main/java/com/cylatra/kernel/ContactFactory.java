/*
 * Keeps one shared contact object per unique code, creating it on first request through the
 * fabricator registered for the given protocol name and then caching it. Listeners are told after
 * each creation and after each removal. Removal also hands the contact back to its fabricator for
 * recycling. get and removeContact synchronize on the factory, so listener callbacks run while
 * that lock is held.
 */
package com.cylatra.kernel;

import com.cylatra.util.EventDispatcher;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

public class ContactFactory extends EventDispatcher<ContactFactory.Listener> {
    public static interface Listener {
        void onContactCreated(IMS.Contact newContact);
        void onContactRecycled(IMS.Contact deadContact);
    }

    public static interface Fabricator {
        IMS.Contact create(String uid);
        void recycle(IMS.Contact contact);
    }

    /**
     * Keyed by unique code; being a Hashtable, it rejects null keys and null values.
     */
    private Hashtable<String, IMS.Contact> contacts;
    private Map<String, Fabricator> fabricators;

    public ContactFactory() {
        contacts = new Hashtable<String, IMS.Contact>();
        fabricators = new Hashtable<String, Fabricator>();
    }

    /**
     * Registering again under the same protocol name replaces the earlier fabricator.
     */
    public void registerFabricator(String enabledProtocol, Fabricator fabricator) {
        fabricators.put(enabledProtocol, fabricator);
    }

    public void unregisterFabricator(String disabledProtocol) {
        fabricators.remove(disabledProtocol);
    }

    /**
     * A cached contact is returned without looking at imsName. Listeners are notified before the
     * new contact is stored. If creation or a listener throws IllegalStateException, the method
     * returns null and caches nothing, so the next call tries again.
     */
    public synchronized IMS.Contact get(String uniqueCode, String imsName) {
        IMS.Contact contact = contacts.get(uniqueCode);
        if (contact == null) {
            try {
                contact = constructContact(uniqueCode, imsName);
                dispatchCreated(contact);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            }
            contacts.put(uniqueCode, contact);
        }
        return contact;
    }

    private void dispatchCreated(IMS.Contact contact) {
        for (Listener listener : getListeners()) {
            listener.onContactCreated(contact);
        }
    }

    private IMS.Contact constructContact(String uniqueCode, String imsName) {
        Fabricator fabricator = fabricators.get(imsName);

        if (fabricator == null) {
            throw new IllegalArgumentException("Cannot find suitable fabricator for " + uniqueCode + " by tag " + imsName);
        }

        return fabricator.create(uniqueCode);
    }

    public synchronized void removeContact(String uniqueCode, String imsName) {
        IMS.Contact contact = contacts.remove(uniqueCode);

        if (contact != null) {
            // Recycling is skipped when the protocol's fabricator has been unregistered, but
            // listeners are still told about the removal.
            if (fabricators.containsKey(imsName)) {
                fabricators.get(imsName).recycle(contact);
            }

            dispatchRemoved(contact);
        }
    }

    private void dispatchRemoved(IMS.Contact contact) {
        for (Listener listener : getListeners()) {
            listener.onContactRecycled(contact);
        }
    }

    public int size() {
        return contacts.size();
    }

    public Iterable<? extends IMS.Contact> getContacts() {
        // Copies the current values into a new list, so later additions or removals do not show
        // through the returned iterable.
        return Collections.list(contacts.elements());
    }

}
