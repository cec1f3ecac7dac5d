/*
 * Runs a real prosody server as a child process for the whole class and drives a Jabber account
 * inside a Robolectric-built NetService against it. Class setup registers alice and bob, waits for
 * the server's port and gives them a two-way roster subscription over plain Smack connections;
 * class teardown kills the process. Each test writes alice's account into the user profile through
 * start, builds the service and then polls with waitUntil, which also idles the main looper so
 * work the service posts can run. A second Smack connection as bob, held in a field and closed
 * after each test, plays the other party for messages and presence.
 */
package com.cylatra.kernel.xmpp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.cylatra.activity.ProxyPreferencesActivity;
import com.cylatra.app.Application;
import com.cylatra.auth.AuthManager;
import com.cylatra.kernel.IMSManager;
import com.cylatra.kernel.ProxyInformation;
import com.cylatra.profile.Section;
import com.cylatra.service.NetService;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Status;
import com.cylatra.service.messages.MessageContentProvider;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Jabber account in NetService against prosody (stubs/prosody.cfg.lua) with the users alice and bob. */
@RunWith(RobolectricTestRunner.class)
public class JabberImsTest {
    /**
     * Passed to every prosodyctl call and to the server launch, so registration and the running
     * server read the same configuration.
     */
    private static final String CONFIG = "stubs/prosody.cfg.lua";
    /**
     * Static so the class teardown can kill the process that class setup started.
     */
    private static Process prosody;
    private ServiceController<NetService> controller;
    private NetServiceBinder binder;
    /**
     * JUnit builds a new instance per test, so this stays null unless the test itself connected
     * bob; tearDown checks for that.
     */
    private XMPPConnection bob;

    /** Registers alice and bob, starts the server and makes them each other's contacts. */
    @BeforeClass
    public static void startProsody() throws Exception {
        File data = new File("target/prosody");
        // The directory is removed and made again empty; the server's output file out.txt is
        // written into it below.
        run("rm", "-rf", data.getPath());
        data.mkdirs();
        // run asserts exit code 0, so a failed registration fails the whole class before any test
        // runs.
        run("prosodyctl", "--config", CONFIG, "register", "alice", "localhost", "secret1");
        run("prosodyctl", "--config", CONFIG, "register", "bob", "localhost", "secret2");
        // Standard error is merged into standard output and both go to out.txt, so a server that
        // fails to start leaves its output there.
        prosody = new ProcessBuilder("prosody", "--config", CONFIG, "-F").redirectErrorStream(true)
                .redirectOutput(new File(data, "out.txt")).start();
        // A refused connection returns false, so waitUntil keeps retrying for up to 20 seconds
        // until port 15222, the port every connection here uses, accepts.
        waitUntil(() -> {
            try (Socket socket = new Socket("127.0.0.1", 15222)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        XMPPConnection alice = connect("alice", "secret1");
        XMPPConnection bob = connect("bob", "secret2");
        // Each user adds the other, but only alice puts bob in a group; that group name is what
        // the roster test later expects.
        alice.getRoster().createEntry("bob@localhost", "Bob", new String[]{"Friends"});
        bob.getRoster().createEntry("alice@localhost", "Alice", null);
        // The wait ends only once alice's entry for bob has subscription type both, so every test
        // starts with presence flowing both ways.
        waitUntil(() -> alice.getRoster().getEntry("bob@localhost") != null
                && alice.getRoster().getEntry("bob@localhost").getType() == RosterPacket.ItemType.both);
        // Both users end up offline, which is why the roster test expects bob's status to be
        // OFFLINE.
        alice.disconnect();
        bob.disconnect();
    }

    @AfterClass
    public static void stopProsody() throws Exception {
        // run asserts the kill command exits with 0; waitFor then blocks until the server has
        // actually exited.
        run("kill", String.valueOf(prosody.pid()));
        prosody.waitFor();
    }

    @After
    public void tearDown() {
        if (bob != null) bob.disconnect();
        if (controller != null) controller.destroy();
    }

    @Test
    public void logsInAndItsRosterBecomesContacts() throws Exception {
        // With the right password, account 1 logs in; bob's contact gets an id above 0 once
        // alice's roster has been stored as contacts.
        start("secret1");
        waitUntil(() -> bobContact().getId() > 0);
        assertEquals("Bob", bobContact().getDisplayName());
        assertEquals("Friends", bobContact().getGroupInfo().getName());
        assertEquals(Status.OFFLINE, bobContact().getStatus());
        assertEquals(Status.ONLINE, binder.getImsDataProvider().getImsInfo(1).getRealStatus());
    }

    @Test
    public void messageFromBobArrivesUnreadAndOneSentReachesHim() throws Exception {
        // The collector is made before alice logs in, so no chat message she sends can be missed.
        bob = connect("bob", "secret2");
        PacketCollector collector = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        start("secret1");
        // Waiting for bob to show ONLINE means alice is logged in and subscribed before bob writes
        // to her.
        waitUntil(() -> bobContact().getStatus() == Status.ONLINE);
        Message message = new Message("alice@localhost", Message.Type.chat);
        message.setBody("Hello");
        bob.sendPacket(message);
        waitUntil(() -> controller.get().getUnreadMessagesCount() == 1);

        binder.getMessageDataProvider().sendMessage(bobContact().getId(), "Hi");
        Message[] received = new Message[1];
        // A one-element array lets the lambda store the polled message; pollResult gives null
        // until a chat message arrives.
        waitUntil(() -> (received[0] = (Message) collector.pollResult()) != null);
        assertEquals("Hi", received[0].getBody());
        // messageRows must list exactly two rows, bob's message first and alice's reply second.
        waitUntil(() -> "incoming unread, sent,".equals(messageRows()));
    }

    @Test
    public void presenceChangesAreSeenBothWays() throws Exception {
        bob = connect("bob", "secret2");
        start("secret1");
        waitUntil(() -> bobContact().getStatus() == Status.ONLINE);
        // Available presence with mode away, status text "lunch" and priority 0; the next check
        // expects it to map to AWAY with "lunch" as the extended status.
        bob.sendPacket(new Presence(Presence.Type.available, "lunch", 0, Presence.Mode.away));
        waitUntil(() -> bobContact().getStatus() == Status.AWAY && "lunch".equals(bobContact().getExtStatus()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the state keeper's check after login
        // Checked from bob's side: alice's presence in his roster must turn away and carry the
        // text "out".
        binder.getImsDataProvider().setDesiredImsStatus(1, Status.AWAY, "out");
        waitUntil(() -> bob.getRoster().getPresence("alice@localhost").isAway()
                && "out".equals(bob.getRoster().getPresence("alice@localhost").getStatus()));
    }

    @Test
    public void logoffWhileConnectingStillEndsTheConnection() throws Exception {
        // A one-element array so the anonymous subclass can record that notifyLogoff ran.
        boolean[] closed = {false};
        // Built outside the service; only notifyLogoff is overridden, so the test observes when
        // the connection ends.
        JabberIMS alice = new JabberIMS() {
            @Override
            public void notifyLogoff() {
                closed[0] = true;
            }
        };
        // The bundle holds the same keys start writes into the profile, here read by restore.
        Bundle account = new Bundle();
        account.putString("login", "alice");
        account.putString("password", "secret1");
        account.putString("host", "localhost");
        account.putInt("port", 15222);
        alice.restore(account);
        alice.login();
        // logoff comes straight after login, and the test passes only once notifyLogoff is called,
        // within the 20-second limit.
        alice.logoff();
        waitUntil(() -> closed[0]);
    }

    @Test
    public void wrongPasswordEndsInTheWrongPasswordError() throws Exception {
        start("wrong");
        // After the rejected login, account 1 must carry WRONG_PASSWORD and every account must
        // count as offline.
        waitUntil(() -> binder.getImsDataProvider().getImsInfo(1).getErrorState() == ImsError.WRONG_PASSWORD);
        assertTrue(binder.locate(IMSManager.class).isAllImsOffline());
    }

    @Test
    public void proxySentToTheServiceCarriesTheNextLogin() throws Exception {
        // Port 0 picks a free port on loopback with a backlog of 1; the socket never answers, it
        // only records the first line sent to it.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            start("secret1");
            waitUntil(() -> binder.getImsDataProvider().getImsInfo(1).getRealStatus() == Status.ONLINE);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the state keeper's check after login
            ProxyInformation info = new ProxyInformation();
            info.type = ProxyPreferencesActivity.HTTP;
            info.address = "127.0.0.1";
            info.port = proxy.getLocalPort();
            // The proxy reaches the service as the "proxy_info" extra of a second start command,
            // start id 2 after start used 1.
            controller.get().onStartCommand(new Intent(controller.get(), NetService.class).putExtra("proxy_info", info), 0, 2);
            // The account's own restore arguments are set back on it; the check below expects the
            // login that follows to go through the proxy.
            binder.getImsDataProvider().setImsRestoreParams(1, binder.getImsDataProvider().getImsInfo(1).getRestoreArgs());

            // A 20 ms accept timeout lets each poll return instead of blocking; a timeout counts
            // as not yet connected.
            proxy.setSoTimeout(20);
            Socket[] login = new Socket[1];
            waitUntil(() -> {
                try {
                    return (login[0] = proxy.accept()) != null;
                } catch (SocketTimeoutException e) {
                    return false;
                }
            });
            String request = new BufferedReader(new InputStreamReader(login[0].getInputStream())).readLine();
            login[0].close();
            // An HTTP tunnel request for the account's host name and port, not the loopback
            // address the server listens on.
            assertEquals("CONNECT localhost:15222 HTTP/1.1", request);
        }
    }

    /** Saves alice's account as the account form does and starts the service. */
    private void start(String password) throws Exception {
        // The auth environment is prepared before the profile is written and committed.
        Application.instance().getAuthManager().setupEnv(AuthManager.prepare("right"));
        // The subsection is keyed by alice's JID; id 1 is the account id every test passes to
        // getImsInfo.
        Section account = Application.instance().getUserProfile().getSection("accounts").addSubsection("alice@localhost");
        account.set("account", "JABBER");
        account.set("id", 1);
        // Stored as the ordinal of ONLINE, so the service tries to log in as soon as it starts.
        account.set("desired_state", Status.ONLINE.ordinal());
        account.set("desired_ext", "");
        account.set("login", "alice");
        account.set("password", password);
        account.set("host", "localhost");
        account.set("port", 15222);
        Application.instance().getUserProfile().commit(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildService(NetService.class).create().startCommand(0, 1);
        binder = (NetServiceBinder) controller.get().onBind(null);
        // Returns once account 1 is known to the service, not once it is online.
        waitUntil(() -> binder.getImsDataProvider().getImsInfo(1) != null);
    }

    private ContactInfo bobContact() {
        // Looked up by account id 1 and bob's JID as the contact token.
        return binder.getContactDataProvider().getContactInfo(1, "bob@localhost");
    }

    /**
     * Rows in _id order, each written as "incoming" if incoming is 1, " unread" if read is 0, "
     * sent" if sent is 1, then a comma; an unread incoming row then a sent one give "incoming
     * unread, sent,".
     */
    private static String messageRows() {
        StringBuilder rows = new StringBuilder();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MessageContentProvider.CONTENT_URI,
                new String[]{"incoming", "read", "sent"}, null, null, "_id asc");
        while (cursor.moveToNext()) {
            rows.append(cursor.getInt(0) == 1 ? "incoming" : "").append(cursor.getInt(1) == 0 ? " unread" : "")
                    .append(cursor.getInt(2) == 1 ? " sent" : "").append(',');
        }
        cursor.close();
        return rows.toString();
    }

    private static XMPPConnection connect(String user, String password) throws Exception {
        // TCP goes to loopback port 15222 while the service name is localhost, so JIDs are
        // user@localhost.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 15222, "localhost");
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        // Logs in with the resource "test".
        connection.login(user, password, "test");
        return connection;
    }

    private static void run(String... command) throws Exception {
        // Output is discarded and a non-zero exit code fails the assertion.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 20-second deadline; between failed checks the main looper is idled when one exists,
        // then the thread sleeps 20 ms, and an exception from the condition propagates at once.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (Looper.getMainLooper() != null) shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
