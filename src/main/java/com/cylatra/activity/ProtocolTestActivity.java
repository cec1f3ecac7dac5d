/*
 * Runs a one-off connection test: onCreate builds a Client around the inner TestProtocol, routes
 * its log output to Debug by level and connects. TestProtocol serves as its own packet reader and
 * validates the ten bytes it is handed.
 */
package com.cylatra.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cylatra.uniclient.Client;
import com.cylatra.uniclient.Protocol;
import com.cylatra.uniclient.exceptions.BadPacketException;
import com.cylatra.uniclient.input.ByteDataSource;
import com.cylatra.uniclient.input.PacketReader;
import com.cylatra.util.Debug;

/**
 * Connects a throwaway protocol to a test server and checks that the first packet is the bytes
 * 0..9.
 */
public class ProtocolTestActivity extends Activity implements Client.Logger {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Client c = Client.createFor(new TestProtocol());
        // Only these three levels are requested, and log below handles the same three.
        c.setLogger(this, BYTES | INFO | ERRORS);
        // The test server's address comes from the starting intent, this machine by default.
        String host = getIntent().getStringExtra("host");
        // The port defaults to 12345 when the intent has no port extra.
        c.connect(host != null ? host : "127.0.0.1", getIntent().getIntExtra("port", 12345), 10000L);
    }

    @Override
    public void log(int level, String message) {

        // Any other level falls through the switch and is dropped.
        switch (level) {
            case BYTES:
                Debug.verbose(getClass(), message);
                break;
            case ERRORS:
                Debug.error(getClass(), message);
                break;
            case INFO:
                Debug.info(getClass(), message);
        }
    }

    private class TestProtocol extends Protocol implements PacketReader {
        public TestProtocol() {
            setConnectTimeout(10000L);
        }

        @Override
        protected PacketReader getPacketReader() {
            return this;
        }

        @Override
        public void read(ByteDataSource source) {
            // Ten bytes are acquired before reading and released only after all ten match; e.g. a
            // byte 10 at position 3 throws with the message "Byte 3 is a instead of 3".
            source.acquire(10);
            for (int i = 0; i < 10; ++i) {
                byte b = source.readByte();
                if (b != i) {
                    throw new BadPacketException(String.format("Byte %d is %x instead of %x", i, b, i));
                }
            }
            source.release();
            client.log("Success!");
        }


    }
}
