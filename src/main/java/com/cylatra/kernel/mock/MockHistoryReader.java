/*
 * Passes all four constructor arguments unchanged to HistoryReaderImpl and adds no behavior of its
 * own.
 */
package com.cylatra.kernel.mock;

import android.content.Context;

import com.cylatra.kernel.Contact;
import com.cylatra.kernel.HistoryReaderImpl;

public class MockHistoryReader extends HistoryReaderImpl {

    public MockHistoryReader(Context context, long sessionStart, Contact myContact, Contact peerContact) {
        super(context, sessionStart, myContact, peerContact);
    }
}
