/*
 * Runs NetService with ICQ accounts against an OscarServer on loopback holding four users, where
 * 1001 and 1002 list each other. start() saves the accounts in the user profile, starts the
 * service and waits until each is online with its buddy grouped and in the expected status. Tests
 * then act through the binder's providers and poll with waitUntil, which moves the main looper 100
 * ms per 20 ms of sleep. tearDown destroys the service before stopping the server. One test
 * instead connects a bare protocol client to a raw socket to read one outgoing packet's bytes.
 */
package com.cylatra.kernel.icq;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import com.cylatra.TestSupport;
import com.cylatra.app.Application;
import com.cylatra.auth.AuthManager;
import com.cylatra.kernel.avatars.AvatarContentProvider;
import com.cylatra.kernel.icq.packets.flap.OwnStatusResponseFlap;
import com.cylatra.profile.Section;
import com.cylatra.service.NetService;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Status;
import com.cylatra.service.ims.ImsDataProvider;
import com.cylatra.service.messages.MessageDataProvider;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.service.search.SearchResult;
import com.cylatra.service.search.SearchService;
import com.cylatra.uniclient.Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.xml.sax.InputSource;

import java.io.DataInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import avatars.AvatarServer;
import oscar.OscarServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ICQ accounts in NetService against the OSCAR stand-in: 1001 has 1002 in "Friends", 1002 has 1001 in "Work". */
@RunWith(RobolectricTestRunner.class)
public class IcqImsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Texts the message listener records; a "sent " prefix marks a message whose state became
     * sent.
     */
    private final List<String> received = new ArrayList<String>();
    private OscarServer server;
    private ServiceController<NetService> controller;
    private NetServiceBinder binder;
    private ImsDataProvider accounts;
    private MessageDataProvider.Listener listener;

    @Before
    public void setUp() throws Exception {
        Application.instance().getAuthManager().setupEnv(AuthManager.prepare("right"));
        // Four users are registered and the two buddy entries added before the server starts;
        // accounts find its auth port through authPort().
        server = new OscarServer(0, 0);
        server.addUser("1001", "alice", "Alice");
        server.addUser("1002", "bob", "Bob");
        server.addUser("1003", "carol", "Carol");
        server.addUser("1004", "dave", "Dave");
        server.addBuddy("1001", "Friends", "1002", "Bob");
        server.addBuddy("1002", "Work", "1001", "Alice");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // The accounts log off and their connections end before the next test.
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
        // Gives ending connections time to close, then runs any work left on the main looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginBringsTheRosterAndAWrongPasswordIsRefused() throws Exception {
        // One account logs in; Bob must come under Alice's group "Friends".
        start(1);
        assertEquals("Friends", contact(1, "1002").getGroupInfo().getName());
        // A second login, now with a wrong password, must not reuse the first login's cookie.
        accounts.setImsRestoreParams(1, params("1001", "wrong"));
        // Changing the restore params makes the account log in again; the refusal must show as
        // WRONG_PASSWORD and leave it OFFLINE.
        waitUntil(() -> accounts.getImsInfo(1).getErrorState() == ImsError.WRONG_PASSWORD);
        assertEquals(Status.OFFLINE, accounts.getImsInfo(1).getRealStatus());
    }

    @Test
    public void buddyListedBeforeItsGroupStillGetsIt() throws Exception {
        // The server flag sends the buddy before the group it belongs to; the buddy must still end
        // up in "Friends".
        server.buddiesFirst = true;
        start(1);
        assertEquals("Friends", contact(1, "1002").getGroupInfo().getName());
    }

    @Test
    public void messageFromAnotherUserArrivesUnread() throws Exception {
        // Both accounts are online; account 2 sends to Alice, account 1 must get the text as
        // unread from Bob, and the provider must report the message as sent.
        start(2);
        listener = new MessageDataProvider.Listener() {
            @Override
            public void onIncomingUnreadMessagesSetChanged(SparseArray<List<MessageInfo>> unread, int count) {
                // Records unread texts from Bob's contact id under account 1.
                for (MessageInfo info : unread.get(contact(1, "1002").getId())) {
                    received.add(info.getText());
                }
            }

            @Override
            public void onMessageStateChanged(MessageInfo mi) {
                if (mi.isSent()) {
                    received.add("sent " + mi.getText());
                }
            }

            @Override
            public void onMessageSendAttempt(MessageInfo mi) {
            }
        };
        binder.getMessageDataProvider().addMessageListener(listener);
        // Cyrillic text with markup checks that non-ASCII text and tags arrive unchanged.
        binder.getMessageDataProvider().sendMessage(contact(2, "1001").getId(), "<b>Привет</b>");
        waitUntil(() -> received.contains("<b>Привет</b>") && received.contains("sent <b>Привет</b>"));
    }

    @Test
    public void statusChangeIsSeenByTheOtherUser() throws Exception {
        start(2);
        accounts.setDesiredImsStatus(1, Status.AWAY, "busy");
        // Alice's AWAY status and "busy" text must show on her contact under account 2.
        waitUntil(() -> contact(2, "1001").getStatus() == Status.AWAY && "busy".equals(contact(2, "1001").getExtStatus()));
        // A long text is cut to what its length byte can count: 125 two-byte letters.
        accounts.setDesiredImsStatus(1, Status.AWAY, "Ж".repeat(200));
        waitUntil(() -> "Ж".repeat(125).equals(contact(2, "1001").getExtStatus()));
    }

    @Test
    public void searchFindsAUserAndAddingItIsAcknowledged() throws Exception {
        start(1);
        // Registers NetService's binder so SearchService's bind reaches this running service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, NetService.class), binder);
        SearchService.Binder search = (SearchService.Binder) Robolectric.buildService(SearchService.class).create().get().onBind(null);
        final List<SearchResult> results = new ArrayList<SearchResult>();
        search.notifyDirect(new SearchService.Listener() {
            @Override
            public void onComplete(Collection<SearchResult> found) {
                results.addAll(found);
            }

            @Override
            public void onError(String errorMsg) {
            }
        });
        // Searching 1003 finds Carol; accepting her into "Mates" must give her contact a group.
        search.search("1003");
        waitUntil(() -> results.size() == 1);
        assertEquals("Carol", results.get(0).getDisplayName());
        search.setResultAccepted(results.get(0), "Mates");
        waitUntil(() -> contact(1, "1003").getGroupInfo() != null);
        // A found user added without a group is listed too.
        search.search("1004");
        waitUntil(() -> results.size() == 2);
        // Dave is accepted with a null group; a positive id shows his contact exists.
        search.setResultAccepted(results.get(1), null);
        waitUntil(() -> contact(1, "1004").getId() > 0);
        // The server keeps the buddy in the group it was added to.
        accounts.setImsRestoreParams(1, params("1001", "alice"));
        waitUntil(() -> accounts.getImsInfo(1).getRealStatus() == Status.OFFLINE);
        waitUntil(() -> accounts.getImsInfo(1).getRealStatus() == Status.ONLINE);
        assertEquals("Mates", contact(1, "1003").getGroupInfo().getName());
    }

    @Test
    public void buddyIconIsFetchedAndStored() throws Exception {
        AvatarServer avatars = TestSupport.startAvatarProxy();
        try {
            start(1);
            final String uid = String.valueOf(contact(1, "1002").getId());
            // Polls the avatar table until Bob's uid has a row with a non-empty file name, meaning
            // the icon was fetched and stored; the proxy is stopped whether or not that happens.
            waitUntil(() -> {
                Cursor cursor = context.getContentResolver().query(AvatarContentProvider.CONTENT_URI,
                        new String[]{"uid"}, "file_name != ? and uid = ?", new String[]{"", uid}, null);
                boolean stored = cursor.moveToFirst();
                cursor.close();
                return stored;
            });
        } finally {
            TestSupport.stopAvatarProxy(avatars);
        }
    }

    @Test
    public void ownStatusReplyCarriesMarkupOfTheTextAsText() throws Exception {
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            IcqProtocol protocol = new IcqProtocol();
            Client client = Client.createFor(protocol);
            // The protocol's client connects to a raw loopback socket so the bytes of one packet
            // can be read directly.
            client.connect("127.0.0.1", peer.getLocalPort(), 0);
            peer.setSoTimeout(5000);
            Socket socket = peer.accept();
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            waitUntil(client::connected);
            client.send(new OwnStatusResponseFlap(protocol, "1001", "1002", "a < b & c", 1));
            // FLAP header: the marker byte, channel byte and two-byte sequence number are skipped,
            // then the two-byte length sizes the body read.
            in.skipBytes(4);
            byte[] flap = new byte[in.readUnsignedShort()];
            in.readFully(flap);
            String sent = new String(flap, StandardCharsets.UTF_8);
            DocumentBuilder xml = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // The body is parsed as XML from its "<NR>" element; that element's text is itself
            // XML, whose desc element must hold the original status text. The text is thus escaped
            // once per layer, e.g. "<" as "&lt;" inside and that again escaped outside.
            String inner = xml.parse(new InputSource(new StringReader(sent.substring(sent.indexOf("<NR>")))))
                    .getDocumentElement().getTextContent();
            assertEquals("a < b & c", xml.parse(new InputSource(new StringReader(inner)))
                    .getElementsByTagName("desc").item(0).getTextContent());
            client.disconnect();
        }
    }

    private Bundle params(String uin, String password) {
        // Restore parameters for a login to the server's auth port on loopback.
        Bundle bundle = new Bundle();
        bundle.putString("login", uin);
        bundle.putString("password", password);
        bundle.putString("host", "127.0.0.1");
        bundle.putInt("port", server.authPort());
        return bundle;
    }

    /** Saves the accounts of 1001 (id 1) and, for two, 1002 (id 2), starts NetService and waits for their rosters. */
    private void start(int count) throws Exception {
        final String[] uins = {"1001", "1002"};
        String[] passwords = {"alice", "bob"};
        for (int i = 0; i < count; i++) {
            // Each account becomes a profile subsection "icq <uin>" with id i + 1, asked to go
            // ONLINE with an empty extended status.
            Section account = Application.instance().getUserProfile().getSection("accounts").addSubsection("icq " + uins[i]);
            account.set("account", "ICQ");
            account.set("id", i + 1);
            account.set("desired_state", Status.ONLINE.ordinal());
            account.set("desired_ext", "");
            account.set("login", uins[i]);
            account.set("password", passwords[i]);
            account.set("host", "127.0.0.1");
            account.set("port", server.authPort());
        }
        // Committed before NetService is created so the service starts with these accounts.
        Application.instance().getUserProfile().commit(context);
        controller = Robolectric.buildService(NetService.class).create().startCommand(0, 1);
        binder = (NetServiceBinder) controller.get().onBind(null);
        accounts = binder.getImsDataProvider();
        for (int i = 1; i <= count; i++) {
            final int id = i;
            // The buddy counts as ONLINE only when both accounts run, since each is the other's
            // buddy; with one, Bob stays OFFLINE.
            final Status buddy = count == 2 ? Status.ONLINE : Status.OFFLINE;
            // uins[2 - id] is the other account: id 1 gives "1002", id 2 gives "1001".
            waitUntil(() -> accounts.getImsInfo(id).getRealStatus() == Status.ONLINE
                    && contact(id, uins[2 - id]).getGroupInfo() != null && contact(id, uins[2 - id]).getStatus() == buddy);
        }
    }

    private ContactInfo contact(int imsId, String uin) {
        return binder.getContactDataProvider().getContactInfo(imsId, uin);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Fails with "timed out" once 20 seconds of real time pass.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the state keepers' delayed retries too, five times faster than real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
