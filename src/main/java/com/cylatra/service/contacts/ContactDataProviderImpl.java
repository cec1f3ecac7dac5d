/*
 * Keeps an in-memory copy of the people provider's contact and group tables and applies batched
 * edits to both. The constructor loads groups first and then contacts into three indexes: a list,
 * an id map and a per-IMS token map, which add and remove keep in step. DbTransaction queues
 * Operation objects per token. When it runs on the GUI handler, it changes the in-memory
 * ContactInfo objects and gathers ContentProviderOperations, which a DbTask then applies as one
 * batch. Listeners get a per-contact change event, or a set-change event listing the added and
 * removed contacts.
 */
package com.cylatra.service.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Handler;
import android.os.RemoteException;
import android.util.SparseArray;

import com.cylatra.service.ComponentExecutionContext;
import com.cylatra.service.TornadoComponent;
import com.cylatra.service.enums.Grouping;
import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.enums.Sort;
import com.cylatra.service.enums.Status;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.task.DbTask;
import com.cylatra.util.Debug;
import com.cylatra.util.EventDispatcher;
import com.cylatra.util.TimeStamp;
import com.cylatra.views.contacts.ExpandableGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ContactDataProviderImpl extends TornadoComponent implements ContactDataProvider
{
    /**
     * The bind arguments are the contact id followed by the Metainfo ordinal; SetMetainfoOperation
     * uses them to delete one type's row.
     */
    public static final String METAINFO_SELECTION = "contact_id = ? and type = ?";
    public static final String CONTACT_SELECTION = "contact_id = ?";

    private final ImsDataProvider imsDataProvider;
    private final GroupFactory groupFactory;

    private EventDispatcher<Listener> dispatcher = new EventDispatcher<Listener>();
    /**
     * The three indexes hold the same ContactInfo objects; add and OperationVisitorImpl.remove
     * update all of them together.
     */
    private ArrayList<ContactInfo> contactInfoList = new ArrayList<ContactInfo>();
    private SparseArray<ContactInfo> idToInfoMap = new SparseArray<ContactInfo>();
    private SparseArray<HashMap<String, ContactInfo>> tokenToInfoMapSparseArray = new SparseArray<HashMap<String, ContactInfo>>();
    /**
     * Shared fallback that both getContactInfo overloads return when nothing matches, so neither
     * ever returns null.
     */
    private ContactInfo defaultInfo = new ContactInfo();
    /**
     * The highest contact id loaded or handed out so far. nextContactId pre-increments it: if the
     * largest loaded id is 41, the next new contact gets 42.
     */
    private int maxExistingContactId = 0;

    public ContactDataProviderImpl(ComponentExecutionContext executionContext)
    {
        super(executionContext);
        imsDataProvider = executionContext.getLocator().locate(ImsDataProvider.class);
        groupFactory = executionContext.getLocator().locate(GroupFactory.class);

        // Groups must be loaded first because every contact row resolves its group_id through
        // groupFactory.
        loadGroupsTable(getExecutionContext().getContext());
        loadContactTable(getExecutionContext().getContext());
    }

    private void loadContactTable(Context context)
    {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(PeopleContentProvider.CONTENT_URI_CONTACTS, PeopleContentProvider.FULL_CONTACT_INFO, null, null, null);
        // With an empty result nothing is loaded, but the cursor is still closed below.
        if (cursor.moveToFirst())
        {
            int idIndex = cursor.getColumnIndexOrThrow("contact_id");
            int nameIndex = cursor.getColumnIndexOrThrow("display_name");
            int imsIdIndex = cursor.getColumnIndexOrThrow("ims_id");
            int tokenIndex = cursor.getColumnIndexOrThrow("token");
            int levelIndex = cursor.getColumnIndexOrThrow("dslp_name_level");
            int groupIndex = cursor.getColumnIndexOrThrow("group_id");

            contactInfoList.ensureCapacity(cursor.getCount());

            do
            {
                ContactInfo contactInfo = new ContactInfo();
                contactInfo.id = cursor.getInt(idIndex);
                contactInfo.displayName = cursor.getString(nameIndex);
                contactInfo.imsId = cursor.getInt(imsIdIndex);
                contactInfo.token = cursor.getString(tokenIndex);
                contactInfo.displayNameLevel = cursor.getInt(levelIndex);

                int groupId = cursor.getInt(groupIndex);
                // Resolves the stored group id through the factory that loadGroupsTable filled.
                contactInfo.groupInfo = groupFactory.getGroup(groupId);

                add(contactInfo);

                // Tracks the largest id so ids handed out by nextContactId come after every loaded
                // one.
                if(contactInfo.id > maxExistingContactId)
                {
                    maxExistingContactId = contactInfo.id;
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void loadGroupsTable(Context context)
    {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(PeopleContentProvider.CONTENT_URI_GROUPS, new String[]{"name", "_id"}, null, null, null);
        groupFactory.loadFromCursor(cursor);
        cursor.close();
    }

    /**
     * Registers the contact in all three indexes. A repeated id or token replaces the map entry,
     * but the list keeps both objects.
     */
    private void add(ContactInfo info)
    {
        idToInfoMap.put(info.id, info);
        contactInfoList.add(info);
        getTokensMap(info.imsId).put(info.token, info);
    }

    public ImsDataProvider getImsDataProvider()
    {
        return imsDataProvider;
    }

    @Override
    public ContactInfo getContactInfo(int contactId)
    {
        ContactInfo info = idToInfoMap.get(contactId);

        if(info == null)
        {
            info = defaultInfo;
        }

        return info;
    }

    @Override
    public ContactInfo getContactInfo(int imsId, String ownToken)
    {
        // Two-level lookup: first the token map for the IMS id, then the token inside it. A miss
        // at either level yields defaultInfo.
        HashMap<String, ContactInfo> tokenMap = tokenToInfoMapSparseArray.get(imsId);

        ContactInfo info;

        if(tokenMap == null)
        {
            info = defaultInfo;
        }
        else
        {
            info = tokenMap.get(ownToken);
            if(info == null)
            {
                info = defaultInfo;
            }
        }

        return info;
    }

    private void putTask(DbTask task)
    {
        getExecutionContext().getExecutor().submit(task);
    }

    /**
     * Uses up a fresh id but does not index the contact; the caller must call add. Display name
     * and name level keep the ContactInfo defaults.
     */
    protected ContactInfo newContactInfo(String token, int imsId)
    {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.token = token;
        contactInfo.imsId = imsId;
        contactInfo.id = nextContactId();
        return contactInfo;
    }

    /**
     * Creates and stores an empty map on first use, so the caller always gets a map that later add
     * calls for this IMS id will share.
     */
    protected HashMap<String, ContactInfo> getTokensMap(int imsId)
    {
        HashMap<String, ContactInfo> tokensMap = tokenToInfoMapSparseArray.get(imsId);
        if (tokensMap == null)
        {
            tokensMap = new HashMap<String, ContactInfo>();
            tokenToInfoMapSparseArray.put(imsId, tokensMap);
        }
        return tokensMap;
    }

    protected int nextContactId()
    {
        return ++maxExistingContactId;
    }

    @Override
    @NotNull
    public List<ExpandableGroup<ContactInfo>> enumContacts(Grouping grouping, Sort comparator, boolean hideOffline)
    {
        // A new grouper is built on every call, so the returned groups reflect contactInfoList as
        // it is now.
        Grouper grouper = Grouper.obtain(grouping);
        grouper.createGroups(this);

        for(ContactInfo info: contactInfoList)
        {
            // With hideOffline set, contacts whose status is OFFLINE are left out; null entries
            // are always skipped.
            if(info != null && (!hideOffline || info.status != Status.OFFLINE))
            {
                grouper.put(info);
            }
        }

        List<ExpandableGroup<ContactInfo>> groups = grouper.getGroups();
        for(ExpandableGroup<ContactInfo> group: groups)
        {
            // Sorts each group's list in place with the comparator chosen by the Sort value.
            Collections.sort(group.getList(), comparator.comparator());
        }
        return groups;
    }

    public Context getContext()
    {
        return getExecutionContext().getContext();
    }

    @Override
    public void addContactInfoListener(Listener listener)
    {
        dispatcher.addWeakListener(listener);
        // A newly added listener at once gets a snapshot with every current contact marked new, so
        // it can build its state without a separate query.
        listener.onContactSetChanged(this, new TransactionInfoImpl(contactInfoList));
    }

    @Override
    public void removeContactInfoListener(Listener listener)
    {
        dispatcher.removeListener(listener);
    }

    @Override
    public void emitTransaction(Listener listener)
    {
        listener.onContactSetChanged(this, new TransactionInfoImpl(contactInfoList));
    }

    private void dispatchDataSetChanged(TransactionInfo changed)
    {
        for(Listener listener: dispatcher.getListeners())
        {
            listener.onContactSetChanged(this, changed);
        }
    }

    private void dispatchContactInfoChanged(int infoId)
    {
        for(Listener listener: dispatcher.getListeners())
        {
            listener.onContactInfoChanged(this, infoId);
        }
    }

    @Override
    public ContactDataProvider.Transaction openTransaction(int imsId)
    {
        // The GUI thread handler is passed in so that commit runs the transaction on that thread.
        return new DbTransaction(imsId, getExecutionContext().getGuiThreadHandler());
    }

    /**
     * The lists are created lazily; isEmpty reads the fields directly so that checking does not
     * allocate them.
     */
    private class TransactionInfoImpl extends TransactionInfo
    {
        private ArrayList<ContactInfo> newContacts;
        private ArrayList<ContactInfo> removedContacts;

        public TransactionInfoImpl()
        {
        }

        public TransactionInfoImpl(Collection<ContactInfo> contactInfoList)
        {
            // Copies the collection, so later changes to contactInfoList do not show up in this
            // snapshot.
            newContacts = new ArrayList<ContactInfo>(contactInfoList);
        }

        @Override
        public ArrayList<ContactInfo> newContacts()
        {
            if(newContacts == null)
            {
                newContacts = new ArrayList<ContactInfo>();
            }
            return newContacts;
        }

        @Override
        public ArrayList<ContactInfo> removedContacts()
        {
            if(removedContacts == null)
            {
                removedContacts = new ArrayList<ContactInfo>();
            }
            return removedContacts;
        }

        public boolean isEmpty()
        {
            return (newContacts == null || newContacts.isEmpty()) &&
                    (removedContacts == null || removedContacts.isEmpty());
        }
    }

    /**
     * Lets an Operation both queue database writes (perform) and drop a contact from the in-memory
     * indexes (remove) without knowing how either is done.
     */
    private interface OperationVisitor
    {
        void perform(ContentProviderOperation operation);
        void remove(ContactInfo info);
    }

    private interface Operation
    {
        void apply(ContactInfo info, OperationVisitor visitor);
    }

    /**
     * Drops the contact from memory and records it as removed, then queues the delete of its row
     * by contact id.
     */
    private class RemoveContactOperation implements Operation
    {
        @Override
        public void apply(ContactInfo info, OperationVisitor visitor)
        {
            visitor.remove(info);
            visitor.perform(ContentProviderOperation
                    .newDelete(PeopleContentProvider.CONTENT_URI_CONTACTS)
                    .withSelection(CONTACT_SELECTION, new String[]{String.valueOf(info.id)})
                    .build());
        }
    }

    private class SetGroupOperation implements Operation
    {
        private final String name;

        private SetGroupOperation(String name)
        {
            this.name = name;
        }

        @Override
        public void apply(ContactInfo info, OperationVisitor visitor)
        {
            // Does nothing when the contact already has a group with this name, so re-setting the
            // same group writes nothing.
            if(info.groupInfo == null || !name.equals(info.groupInfo.name))
            {
                // Existence is checked before getGroup(name) is called. An insert into the groups
                // table is queued only when the factory did not already know the name.
                boolean isNewGroup = !groupFactory.isGroupExists(name);

                GroupInfo groupInfo = groupFactory.getGroup(name);
                info.groupInfo = groupInfo;

                if(isNewGroup)
                {
                    Debug.info(SetGroupOperation.class, "Inserting new group " + groupInfo.getName() + ":" + groupInfo.getId());
                    // The group insert is queued ahead of the contact update, so within the batch
                    // the group row is written before the row that refers to its id.
                    visitor.perform(ContentProviderOperation
                            .newInsert(PeopleContentProvider.CONTENT_URI_GROUPS)
                            .withValue("name", groupInfo.getName())
                            .withValue("_id", groupInfo.getId())
                            .build());
                }

                visitor.perform(ContentProviderOperation
                        .newUpdate(PeopleContentProvider.CONTENT_URI_CONTACTS)
                        .withValue("group_id", groupInfo.getId())
                        .withSelection(CONTACT_SELECTION, new String[]{String.valueOf(info.id)})
                        .build());
            }
        }
    }

    /**
     * Changes only the in-memory status fields and queues no database operation; if nothing else
     * in the transaction writes, no batch is submitted.
     */
    private class SetStatusOperation implements Operation
    {
        private final Status status;
        private final String ext;

        private SetStatusOperation(Status status, String ext)
        {
            this.status = status;
            this.ext = ext;
        }

        @Override
        public void apply(ContactInfo info, OperationVisitor visitor)
        {
            info.status = status;
            info.xStatus = ext;
        }
    }

    private class SetMetainfoOperation implements Operation
    {
        private final String value;
        private final Metainfo source;

        private SetMetainfoOperation(String value, Metainfo source)
        {
            this.value = value;
            this.source = source;
        }

        @Override
        public void apply(ContactInfo info, OperationVisitor visitor)
        {
            // A lower ordinal wins, and an equal one may replace. Example: stored level 3, source
            // ordinal 1 with a different value replaces the name and sets the level to 1; a later
            // source with ordinal 4 leaves it unchanged.
            if(usableForDisplayName()
                    && source.ordinal() <= info.displayNameLevel
                    && !value.equals(info.displayName))
            {
                info.displayName = value;
                info.displayNameLevel = source.ordinal();
                visitor.perform(ContentProviderOperation
                        .newUpdate(PeopleContentProvider.CONTENT_URI_CONTACTS)
                        .withValue("display_name", info.displayName)
                        .withValue("dslp_name_level", source.ordinal())
                        .withSelection(CONTACT_SELECTION, new String[]{String.valueOf(info.id)})
                        .build());
            }

            // Delete then insert replaces any existing metainfo row of this type for the contact.
            // This runs even when the display name was not changed.
            visitor.perform(ContentProviderOperation
                    .newDelete(PeopleContentProvider.CONTENT_URI_METAINFO)
                    .withSelection(METAINFO_SELECTION, new String[]{String.valueOf(info.id), String.valueOf(source.ordinal())})
                    .build());

            visitor.perform(ContentProviderOperation
                    .newInsert(PeopleContentProvider.CONTENT_URI_METAINFO)
                    .withValue("contact_id", info.id)
                    .withValue("value", value)
                    .withValue("type", source.ordinal())
                    .build());
        }

        /**
         * Lists the Metainfo sources allowed to become a display name; all others are stored only
         * as metainfo.
         */
        private boolean usableForDisplayName()
        {
            switch (source)
            {
                case ICQ_UIN:
                case LOGIN:
                case FIRST_NAME:
                case LAST_NAME:
                case HOME_EMAIL:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Holds one token's operations in call order. Once blocked, further add calls are ignored,
     * though clear still works.
     */
    private class TokenOperationSet
    {
        private boolean blocked = false;
        private List<Operation> operations = new LinkedList<Operation>();


        public void block()
        {
            blocked = true;
        }

        public boolean blocked()
        {
            return blocked;
        }

        public void add(Operation operation)
        {
            if(!blocked)
            {
                operations.add(operation);
            }
        }

        public void clear()
        {
            operations.clear();
        }

        public void apply(ContactInfo contactInfo, OperationVisitor visitor)
        {
            for(Operation operation: operations)
            {
                operation.apply(contactInfo, visitor);
            }
        }
    }

    private class OperationVisitorImpl implements OperationVisitor
    {
        /**
         * Collects every database write from one transaction run so they can be applied as a
         * single batch.
         */
        public final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        private final TransactionInfoImpl transactionInfo;

        private OperationVisitorImpl(TransactionInfoImpl transactionInfo)
        {
            this.transactionInfo = transactionInfo;
        }

        @Override
        public void perform(ContentProviderOperation operation)
        {
            operations.add(operation);
        }

        @Override
        public void remove(ContactInfo info)
        {
            // Removes the contact from all three indexes, mirroring add, and lists it in the
            // transaction's removed contacts.
            idToInfoMap.remove(info.id);
            contactInfoList.remove(info);
            HashMap<String, ContactInfo> tokenToInfoMap = tokenToInfoMapSparseArray.get(info.imsId);
            if(tokenToInfoMap != null)
            {
                tokenToInfoMap.remove(info.token);
            }

            transactionInfo.removedContacts().add(info);
        }
    }

    private class DbTransaction extends ContactDataProvider.Transaction implements Runnable
    {
        /**
         * Keyed by token. Operations for one token keep their call order, but the run loop visits
         * tokens in HashMap order, not in call order.
         */
        private HashMap<String, TokenOperationSet> operationsMap = new HashMap<String, TokenOperationSet>();
        private final int imsId;

        private final Handler handler;

        private DbTransaction(int imsId, Handler handler)
        {
            this.imsId = imsId;
            this.handler = handler;
        }

        @NotNull
        private TokenOperationSet getOperationSet(String token)
        {
            TokenOperationSet operationSet = operationsMap.get(token);
            if(operationSet == null)
            {
                operationSet = new TokenOperationSet();
                operationsMap.put(token, operationSet);
            }
            return operationSet;
        }

        private void postOperation(String token, Operation operation)
        {
            TokenOperationSet operationSet = getOperationSet(token);
            if(!operationSet.blocked())
            {
                operationSet.add(operation);
            }
        }

        @Override
        public void setMetainfo(String token, Metainfo source, String value)
        {
            // Null or empty token or value and a null source are ignored without error.
            if(!(token == null || "".equals(token)
                    || value == null || "".equals(value)
                    || source == null))
            {
                postOperation(token, new SetMetainfoOperation(value, source));
            }
        }

        @Override
        public void setStatus(String token, Status status, String ext)
        {
            // An empty token or null status is ignored; ext may be null.
            if(!("".equals(token)
                    || status == null))
            {
                postOperation(token, new SetStatusOperation(status, ext));
            }
        }

        @Override
        public void setGroup(String token, String group)
        {
            // An empty token or empty group name is ignored.
            if(!("".equals(token)
                    || "".equals(group)))
            {
                postOperation(token, new SetGroupOperation(group));
            }
        }

        @Override
        public void removeContact(String token)
        {
            // Discards anything already queued for this token, queues the removal, then blocks the
            // set. Example: setGroup("a", "x"), then removeContact("a"), then setStatus("a", …)
            // leaves only the removal.
            TokenOperationSet operationSet = getOperationSet(token);
            operationSet.clear();
            operationSet.add(new RemoveContactOperation());
            operationSet.block();
        }

        @Override
        public void commit()
        {
            // Work is deferred to the GUI handler: the in-memory changes and listener events
            // happen there, and the database batch happens later on the executor.
            handler.post(this);
        }

        @Override
        public void run()
        {
            TransactionInfoImpl transactionInfo = new TransactionInfoImpl();
            final OperationVisitorImpl visitor = new OperationVisitorImpl(transactionInfo);
            // Tokens are resolved only within the IMS id the transaction was opened for.
            HashMap<String, ContactInfo> tokensMap = getTokensMap(imsId);
            for (String token : operationsMap.keySet())
            {
                ContactInfo contactInfo = tokensMap.get(token);
                // For an unknown token a contact is created, indexed and reported as new before
                // its queued operations run.
                if (contactInfo == null)
                {
                    contactInfo = newContactInfo(token, imsId);
                    add(contactInfo);
                    transactionInfo.newContacts().add(contactInfo);

                    // The contact insert is queued before the token's own operations, so their
                    // updates and metainfo rows, which reference this contact id, follow it in the
                    // batch. group_id starts at -1.
                    visitor.perform(ContentProviderOperation
                            .newInsert(PeopleContentProvider.CONTENT_URI_CONTACTS)
                            .withValue("contact_id", contactInfo.id)
                            .withValue("ims_id", contactInfo.imsId)
                            .withValue("display_name", contactInfo.displayName)
                            .withValue("token", contactInfo.token)
                            .withValue("dslp_name_level", contactInfo.displayNameLevel)
                            .withValue("group_id", -1)
                            .build());

                    operationsMap.get(token).apply(contactInfo, visitor);
                }
                else
                {
                    operationsMap.get(token).apply(contactInfo, visitor);
                    // Each token that matched an existing contact fires a change event with its
                    // id, even if its operations changed nothing.
                    dispatchContactInfoChanged(contactInfo.id);
                }
            }

            // A batch is submitted only when some operation queued a database write; a status-only
            // transaction submits none.
            if(visitor.operations.size() > 0)
            {
                putTask(new DbTask(getExecutionContext().getContext())
                {
                    public void run()
                    {

                        try
                        {
                            TimeStamp timeStamp = Debug.measure("DB transaction of " + visitor.operations.size() + " operations");
                            // All writes go to the provider authority as one applyBatch. Failures
                            // are only logged, and the in-memory changes made above stay in place.
                            getResolver().applyBatch(PeopleContentProvider.AUTHORITY, visitor.operations);
                            timeStamp.finish();
                        }
                        catch (RemoteException e)
                        {
                            Debug.error(e);
                        }
                        catch (OperationApplicationException e)
                        {
                            Debug.error(e);
                        }
                    }
                });
            }

            // The set-change event fires only when contacts were added or removed; pure edits are
            // reported only through the per-contact events.
            if(!transactionInfo.isEmpty())
            {
                dispatchDataSetChanged(transactionInfo);
            }
        }
    }
}
