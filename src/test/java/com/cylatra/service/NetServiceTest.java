/*
 * Drives NetService in Robolectric with mock accounts saved through TestSupport and checks what
 * reaches its content providers, notifications and data providers. setUp prepares the auth keys
 * and starts an avatar proxy; each test then calls start, which builds the service and polls until
 * the contact provider is wrapping, holds the expected number of contacts and, when contacts are
 * expected, some account is online. drainExecutor idles the main looper and waits for an empty
 * task on the service's executor; restart and teardown call it before destroying the service. The
 * query helpers turn provider rows into strings and maps so assertions compare plain values.
 */
package com.cylatra.service;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import com.cylatra.TestSupport;
import com.cylatra.auth.AuthManager;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.IMSManager;
import com.cylatra.kernel.avatars.AvatarContentProvider;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.contacts.ContactDataProviderImpl;
import com.cylatra.service.contacts.ContactDataProviderWrapper;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.contacts.PeopleContentProvider;
import com.cylatra.service.enums.Account;
import com.cylatra.service.enums.Grouping;
import com.cylatra.service.enums.Sort;
import com.cylatra.service.enums.Status;
import com.cylatra.service.messages.MessageContentProvider;
import com.cylatra.service.messages.MessageDataProvider;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.views.contacts.ExpandableGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import avatars.AvatarServer;

import static com.cylatra.TestSupport.saveMockAccount;
import static com.cylatra.TestSupport.startAvatarProxy;
import static com.cylatra.TestSupport.stopAvatarProxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetServiceTest {
    /**
     * The contact count each saved mock account is expected to bring; tests with two accounts wait
     * for twice this many.
     */
    private static final int MOCK_CONTACTS = 11;

    /**
     * Used for the content resolver, the notification manager and the cache directory of avatar
     * files.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<NetService> controller;
    private NetServiceBinder binder;
    private AvatarServer avatarServer;

    /** The keys are set up, as the wizard does; avatar requests go to the stand-in. */
    @Before
    public void setUp() throws Exception {
        // The key prepared from "right" is the one the encryption test later checks as the master.
        com.cylatra.app.Application.instance().getAuthManager().setupEnv(AuthManager.prepare("right"));
        // The returned server is kept so teardown can stop it.
        avatarServer = startAvatarProxy();
    }

    @After
    public void stopAvatarServer() throws Exception {
        // The running service's avatar checks stop with it, and the database writes it has queued
        // are done here, as they would otherwise reach the next test's providers.
        controller.destroy();
        drainExecutor();
        stopAvatarProxy(avatarServer);
    }

    @Test
    public void mockAccountComesOnlineAndItsContactsKeepTheirIdsOverRestarts() throws Exception {
        // Account 1 with the contact group "friends".
        saveMockAccount(1, "friends");
        start(MOCK_CONTACTS);
        assertFalse(binder.locate(IMSManager.class).isAllImsOffline());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries the online ticker once an account is up.
        assertEquals("Cylatra is online", shadowOf(manager).getNotification(1).tickerText.toString());
        // The contact with the highest id is removed; the account adds it again on the next start.
        ContactInfo last = contacts(Grouping.DISABLE).get(MOCK_CONTACTS - 1);
        // The transaction on account 1 removes by token, and commit applies it.
        ContactDataProvider.Transaction transaction = binder.getContactDataProvider().openTransaction(1);
        transaction.removeContact(last.getToken());
        transaction.commit();
        // restart waits for all 11 contacts again, so the removed one must have been added back.
        restart(MOCK_CONTACTS);
        // Ids are taken after the first restart and must match token for token after a second one.
        Map<String, Integer> ids = idsByToken();
        restart(MOCK_CONTACTS);
        assertEquals(ids, idsByToken());
    }

    @Test
    public void receivedMessageIsStoredCountedAndNotifiedAndSentOneIsMarkedSent() throws Exception {
        saveMockAccount(1, "friends");
        start(MOCK_CONTACTS);
        IMS ims = binder.locate(IMSManager.class).findImsById(1);
        // Delivered straight through the account, with markup in the body; only the stored rows
        // and the counts are checked.
        ims.notifyMessageReceived(new IMS.Contact(ims, "3@mock.su"), "Hello <b>there</b>");
        int contactId = binder.getContactDataProvider().getContactInfo(1, "3@mock.su").getId();
        waitUntil(() -> controller.get().getUnreadMessagesCount() == 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same notification id now shows the unread count instead of the online ticker.
        assertEquals("New messages: 1", shadowOf(manager).getNotification(1).tickerText.toString());

        binder.getMessageDataProvider().sendMessage(contactId, "Hi");
        // Lets the sent message's database write finish before the rows are read.
        drainExecutor();
        List<String> rows = messageRows();
        // With a contact id of 4, say, the rows read "4 incoming unread" and "4 sent".
        assertEquals(Arrays.asList(contactId + " incoming unread", contactId + " sent"), rows);
    }

    @Test
    public void enumContactsGroupsAndSortsAsAsked() throws Exception {
        saveMockAccount(1, "friends");
        saveMockAccount(2, "family");
        start(2 * MOCK_CONTACTS);
        ContactDataProvider provider = binder.getContactDataProvider();
        // Every grouping and sort pair is tried: each group's id or name must match its contacts'
        // account, status ordinal or group name, and each neighbouring pair within a group must
        // pass inOrder.
        for (Grouping grouping : Grouping.values()) {
            for (Sort sort : Sort.values()) {
                HashSet<String> names = new HashSet<String>();
                int count = 0;
                for (ExpandableGroup<ContactInfo> group : provider.enumContacts(grouping, sort, false)) {
                    List<ContactInfo> list = group.getList();
                    for (int i = 0; i < list.size(); i++) {
                        ContactInfo contact = list.get(i);
                        names.add(group.getName());
                        count++;
                        if (grouping == Grouping.ACCOUNT) assertEquals(group.getId(), contact.getImsId());
                        if (grouping == Grouping.STATUS) assertEquals(group.getId(), contact.getStatus().ordinal());
                        if (grouping == Grouping.NAMED) assertEquals(group.getName(), contact.getGroupInfo().getName());
                        if (i > 0) assertTrue(sort + " " + list, inOrder(sort, list.get(i - 1), contact));
                    }
                }
                // With false as the last argument no contact is left out, so all 22 appear in
                // every combination.
                assertEquals(2 * MOCK_CONTACTS, count);
                if (grouping == Grouping.NAMED) assertEquals(new HashSet<String>(Arrays.asList("friends", "family")), names);
                if (grouping == Grouping.DISABLE) assertEquals(new HashSet<String>(Arrays.asList("All")), names);
            }
        }
        // With true, a status group for OFFLINE may appear only if it is empty.
        for (ExpandableGroup<ContactInfo> group : provider.enumContacts(Grouping.STATUS, Sort.NAME, true)) {
            assertTrue(group.getId() != Status.OFFLINE.ordinal() || group.isEmpty());
        }
    }

    @Test
    public void messagesAreEncryptedUnderTheMasterAndReadBackOnceItIsGiven() throws Exception {
        AuthManager auth = com.cylatra.app.Application.instance().getAuthManager();
        start(0);
        // Chat id 7 is used without any account saved, since start was given zero contacts.
        binder.getMessageDataProvider().notifyNewMessageReceived(7, "Secret");
        waitUntil(() -> controller.get().getUnreadMessagesCount() == 1);
        // The row must be written before its stored bytes are read.
        drainExecutor();
        Cursor cursor = context.getContentResolver().query(MessageContentProvider.CONTENT_URI, new String[]{"content"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        byte[] content = cursor.getBlob(0);
        cursor.close();
        // The stored blob, read as UTF-8, must not contain the plain text.
        assertFalse(new String(content, "UTF-8").contains("Secret"));
        controller.destroy();

        // Only the key prepared from "right" passes, since setUp used that key.
        assertFalse(auth.testMaster(AuthManager.prepare("wrong")));
        assertTrue(auth.testMaster(AuthManager.prepare("right")));
        auth.setMaster(AuthManager.prepare("right"));
        final List<MessageInfo> unread = new ArrayList<MessageInfo>();
        MessageDataProvider.Listener listener = new MessageDataProvider.Listener() {
            @Override
            public void onIncomingUnreadMessagesSetChanged(SparseArray<List<MessageInfo>> unreadByChatId, int totalCount) {
                unread.addAll(unreadByChatId.get(7));
            }

            @Override
            public void onMessageStateChanged(MessageInfo mi) {
            }

            @Override
            public void onMessageSendAttempt(MessageInfo mi) {
            }
        };
        // The new service is created but not started; the listener must still get chat 7's unread
        // message decrypted back to "Secret".
        controller = Robolectric.buildService(NetService.class).create();
        controller.get().getMessageDataProvider().addMessageListener(listener);
        waitUntil(() -> !unread.isEmpty());
        assertEquals("Secret", unread.get(0).getText());
        assertEquals(1, controller.get().getUnreadMessagesCount());
        // Listeners are held weakly: this use keeps the listener reachable until here.
        controller.get().getMessageDataProvider().removeMessageListener(listener);
    }

    @Test
    public void mockAvatarsAreFetchedSavedAndFoundThroughTheProvider() throws Exception {
        saveMockAccount(1, "friends");
        start(MOCK_CONTACTS);
        // Avatar checks left running by an earlier test's service may add rows of their own, so
        // only this account's contacts are looked for.
        final HashSet<Integer> ids = new HashSet<Integer>(idsByToken().values());
        // Every contact id needs a non-empty file name row, and each named file under the cache
        // directory must hold at least one byte.
        waitUntil(() -> avatarFiles().keySet().containsAll(ids) && ids.stream().allMatch(id ->
                new File(context.getCacheDir(), avatarFiles().get(id)).length() > 0));
    }

    @Test
    public void anAccountKeepsItsRestoreIdOverRestarts() throws Exception {
        start(0);
        Bundle restore = new Bundle();
        restore.putString("id", "12345");
        // The account is made from its type, a restore bundle and a token; after restart the same
        // id must still hold the bundle's "id".
        int imsId = binder.getImsDataProvider().obtainImsIdByToken(Account.MOCK, restore, "MOCK:12345");
        restart(0);
        assertEquals("12345", binder.getImsDataProvider().getImsInfo(imsId).getRestoreArgs().getString("id"));
    }

    @Test
    public void contactWrapperRelaysOnlyTheProviderItNowWraps() throws Exception {
        start(0);
        ContactDataProviderWrapper wrapper = (ContactDataProviderWrapper) binder.getContactDataProvider();
        ContactDataProvider old = wrapper.getWrapped();
        // After this swap the wrapper holds a fresh provider, while the transaction below is
        // opened on the one it wrapped before.
        wrapper.wrap(new ContactDataProviderImpl(controller.get()));
        final List<ContactDataProvider> sources = new ArrayList<ContactDataProvider>();
        ContactDataProvider.Listener listener = new ContactDataProvider.Listener() {
            @Override
            public void onContactInfoChanged(ContactDataProvider provider, int infoId) {
                sources.add(provider);
            }

            @Override
            public void onContactSetChanged(ContactDataProvider provider, ContactDataProvider.TransactionInfo changed) {
                sources.add(provider);
            }
        };
        wrapper.addContactInfoListener(listener);
        ContactDataProvider.Transaction transaction = old.openTransaction(1);
        transaction.setStatus("a@mock.su", Status.ONLINE, "");
        transaction.commit();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one callback is expected, naming the provider wrapped now; none may name the old
        // one.
        assertEquals(Arrays.asList(wrapper.getWrapped()), sources);
        wrapper.removeContactInfoListener(listener);
    }

    @Test
    public void peopleProviderGivesWellFormedTypes() throws Exception {
        start(0);
        // Directory and single-row MIME types, with the row type built from the contacts URI and
        // id 1.
        assertEquals("vnd.android.cursor.dir/com.cylatra.people_content",
                context.getContentResolver().getType(PeopleContentProvider.CONTENT_URI_GROUPS));
        assertEquals("vnd.android.cursor.item/com.cylatra.people_content",
                context.getContentResolver().getType(Uri.withAppendedPath(PeopleContentProvider.CONTENT_URI_CONTACTS, "1")));
    }

    /**
     * NAME expects ascending display names by compareTo; STATUS expects descending rank, so ONLINE
     * at rank 2 may precede AWAY at rank 1; any other sort expects ascending account ids.
     */
    private static boolean inOrder(Sort sort, ContactInfo a, ContactInfo b) {
        switch (sort) {
            case NAME:
                return a.getDisplayName().compareTo(b.getDisplayName()) <= 0;
            case STATUS:
                return rank(a.getStatus()) >= rank(b.getStatus());
            default:
                return a.getImsId() <= b.getImsId();
        }
    }

    private static int rank(Status status) {
        // OFFLINE 0, AWAY 1, ONLINE 2, READY_TO_TALK 3; any other status gives -1.
        return Arrays.asList(Status.OFFLINE, Status.AWAY, Status.ONLINE, Status.READY_TO_TALK).indexOf(status);
    }

    private void start(final int contactCount) throws Exception {
        controller = Robolectric.buildService(NetService.class).create().startCommand(0, 1);
        binder = (NetServiceBinder) controller.get().onBind(null);
        // The contact count must match exactly, and the online check is skipped when no contacts
        // are expected, since no account is then saved.
        waitUntil(() -> ((Wrapper<?, ?>) binder.getContactDataProvider()).isWrapping()
                && contacts(Grouping.DISABLE).size() == contactCount
                && (contactCount == 0 || !binder.locate(IMSManager.class).isAllImsOffline()));
    }

    private void restart(int contactCount) throws Exception {
        // Queued work finishes before the service is destroyed and a new one is started.
        drainExecutor();
        controller.destroy();
        start(contactCount);
    }

    private void drainExecutor() throws Exception {
        // Idling first lets main-thread work that submits to the executor run before the empty
        // task; get then blocks until that task has run.
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    private List<ContactInfo> contacts(Grouping grouping) {
        // Only the first group is read; with DISABLE that is the single "All" group, and the copy
        // is sorted by ascending id without touching the provider's list.
        List<ContactInfo> list = new ArrayList<ContactInfo>(binder.getContactDataProvider().enumContacts(grouping, Sort.NAME, false).get(0).getList());
        java.util.Collections.sort(list, (a, b) -> a.getId() - b.getId());
        return list;
    }

    private Map<String, Integer> idsByToken() {
        Map<String, Integer> ids = new HashMap<String, Integer>();
        for (ContactInfo info : contacts(Grouping.DISABLE)) {
            // A repeated token would keep only its last id.
            ids.put(info.getToken(), info.getId());
        }
        return ids;
    }

    private List<String> messageRows() {
        List<String> rows = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(MessageContentProvider.CONTENT_URI,
                new String[]{"contact_id", "incoming", "read", "sent"}, null, null, "_id asc");
        while (cursor.moveToNext()) {
            // Each row reads as the contact id followed by " incoming", " unread" and " sent"
            // where they apply.
            rows.add(cursor.getInt(0) + (cursor.getInt(1) == 1 ? " incoming" : "")
                    + (cursor.getInt(2) == 0 ? " unread" : "") + (cursor.getInt(3) == 1 ? " sent" : ""));
        }
        cursor.close();
        return rows;
    }

    private Map<Integer, String> avatarFiles() {
        Map<Integer, String> files = new HashMap<Integer, String>();
        Cursor cursor = context.getContentResolver().query(AvatarContentProvider.CONTENT_URI,
                new String[]{"uid", "file_name"}, "file_name != ?", new String[]{""}, null);
        while (cursor.moveToNext()) {
            files.put(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();
        return files;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Allows 60 seconds, longer than the 20 seconds of the Jabber tests.
        TestSupport.waitUntil(60000, condition);
    }
}
