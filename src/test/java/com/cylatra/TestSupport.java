package com.cylatra;

import android.os.Looper;

import com.cylatra.app.Application;
import com.cylatra.profile.Section;
import com.cylatra.service.enums.Status;

import java.io.IOException;
import java.util.concurrent.Callable;

import avatars.AvatarServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests that run NetService with accounts share. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Saves a mock account that wants to be online, as the wizard leaves it. */
    public static void saveMockAccount(int id, String login) {
        Section account = Application.instance().getUserProfile().getSection("accounts").addSubsection("mock " + login);
        account.set("account", "MOCK");
        account.set("id", id);
        account.set("desired_state", Status.ONLINE.ordinal());
        account.set("desired_ext", "");
        account.set("login", login);
        // Written to storage so NetService reads the account when it starts.
        Application.instance().getUserProfile().commit(Application.instance());
    }

    /** Starts the avatar stand-in and sends this JVM's plain-HTTP requests to it. */
    public static AvatarServer startAvatarProxy() throws IOException {
        AvatarServer server = new AvatarServer(0);
        // System properties are JVM-wide and only plain HTTP uses them; stopAvatarProxy must clear
        // them for later tests.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    public static void stopAvatarProxy(AvatarServer server) {
        // Cleared first, so no request goes to a proxy that has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        waitUntil(20000, condition);
    }

    public static void waitUntil(long millis, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // Runs what was posted to the main thread; background threads move on during the
            // sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition met at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
