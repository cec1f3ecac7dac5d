/*
 * Opens ProtocolTestActivity against a loopback server socket and sends it a ten-byte packet in
 * two writes, four bytes and, 300 ms later, six more, so it must read the packet only once whole.
 * The connection decides the outcome: a read timing out after a second means the activity kept it,
 * end of stream means it closed it. A packet ending in 9 must keep it open and one ending in 99
 * must end it.
 */
package com.cylatra.activity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTestActivityTest {

    /** A packet split over two reads is read once complete; a wrong byte ends the connection. */
    @Test
    public void packetSplitOverReadsIsReadWholeAndABadOneDisconnects() throws Exception {
        assertTrue(staysConnected(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}));
        assertFalse(staysConnected(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 99}));
    }

    private static boolean staysConnected(byte[] packet) throws Exception {
        // Port 0 lets the system pick a free port, handed to the activity in its intent extras.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProtocolTestActivity.class)
                    .putExtra("host", "127.0.0.1").putExtra("port", server.getLocalPort());
            Robolectric.buildActivity(ProtocolTestActivity.class, intent).create();
            try (Socket socket = server.accept()) {
                OutputStream out = socket.getOutputStream();
                out.write(packet, 0, 4);
                out.flush();
                Thread.sleep(300);
                out.write(packet, 4, 6);
                out.flush();
                socket.setSoTimeout(1000);
                InputStream in = socket.getInputStream();
                assertEquals(-1, in.read());
                return false;
            } catch (SocketTimeoutException ex) {
                return true;
            }
        }
    }
}
