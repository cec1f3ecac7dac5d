/*
 * Contract for reading and changing the contact list. Readers look a contact up by id, or by IMS
 * id plus token, or list all contacts grouped and sorted. Writers open a Transaction for one IMS
 * id, queue edits per token, then call commit. Listeners are told about changes to a single
 * contact and about batches of added and removed contacts.
 */
package com.cylatra.service.contacts;

import com.cylatra.service.enums.Grouping;
import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.enums.Sort;
import com.cylatra.service.enums.Status;
import com.cylatra.views.contacts.ExpandableGroup;

import java.util.List;

public interface ContactDataProvider
{
    public List<ExpandableGroup<ContactInfo>> enumContacts(Grouping grouping, Sort comparator,
                                                                boolean hideOffline);

    public ContactInfo getContactInfo(int contactId);
    public ContactInfo getContactInfo(int imsId, String ownToken);
    public Transaction openTransaction(int imsId);

    public void addContactInfoListener(Listener listener);
    /**
     * In ContactDataProviderImpl this sends the given listener the whole current contact list as
     * new contacts, without registering it.
     */
    public void emitTransaction(Listener listener);
    public void removeContactInfoListener(Listener listener);

    public static interface Listener
    {
        public void onContactInfoChanged(ContactDataProvider contactDataProvider, int infoId);
        public void onContactSetChanged(ContactDataProvider contactDataProvider, TransactionInfo changed);
    }
    
    /**
     * Describes one change to the contact set: which contacts were added and which were removed.
     */
    public static abstract class TransactionInfo
    {
        public abstract Iterable<ContactInfo> newContacts();
        public abstract Iterable<ContactInfo> removedContacts();
    }
    
    public static abstract class Transaction
    {
        /**
         * Returns a transaction that ignores every edit and commit. Use it where a Transaction is
         * required but no change should happen.
         */
        public static Transaction degenerate()
        {
            return new DegenerateTransaction();
        }
        
        /**
         * Edits are keyed by the contact's token within the IMS id the transaction was opened for.
         */
        public abstract void setMetainfo(String token, Metainfo source, String value);
        public abstract void setStatus(String token, Status status, String ext);

        public abstract void removeContact(String token);
        public abstract void setGroup(String token, String group);

        public abstract void commit();
    }

    /**
     * Every method is empty, so queued edits and commit change nothing.
     */
    static public class DegenerateTransaction extends Transaction
    {
        @Override
        public void setMetainfo(String token, Metainfo source, String value)
        {
        }

        @Override
        public void setStatus(String token, Status status, String ext)
        {
        }

        @Override
        public void removeContact(String token)
        {
        }

        @Override
        public void setGroup(String token, String group)
        {
        }

        @Override
        public void commit()
        {
        }
    }
}
