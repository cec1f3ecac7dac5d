package com.cylatra.kernel.mock;

import android.content.Context;

import com.cylatra.kernel.Chat;
import com.cylatra.kernel.ChatEvent;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.HistoryReader;
import com.cylatra.kernel.Message;

import java.util.LinkedList;
import java.util.List;

/**
 * Test chat that keeps events in memory instead of reading stored history.
 */
public class MockChat extends Chat {

    private List<ChatEvent> events = new LinkedList<ChatEvent>();
    private Contact contact1;
    private Contact contact2;

    public MockChat(Contact contact1, Contact contact2) {
        // Both super arguments are null, so inherited behaviour that relies on them cannot be used
        // here.
        super(null, null);
        this.contact1 = contact1;
        this.contact2 = contact2;
    }

    @Override
    public Iterable<? extends ChatEvent> retrieveOldMessages() {
        return events;
    }

    public void addEvent(ChatEvent event) {
        events.add(event);
    }

    public void addIncomingMessage(String messageString) {
        Message message = new Message(messageString, contact1, contact2);
        addEvent(ChatEvent.getChatEvent(message));
    }

    /**
     * Built with the same sender and receiver order as addIncomingMessage, so the two methods
     * produce identical events.
     */
    public void addOutgoingMessage(String messageString) {
        Message message = new Message(messageString, contact1, contact2);
        addEvent(ChatEvent.getChatEvent(message));
    }

    @Override
    public HistoryReader createHistoryReader(Context context) {
        // The reader is always empty: hasMoreEvents is false and nextEvent returns null.
        return new HistoryReader() {

            @Override
            public ChatEvent nextEvent() {
                return null;
            }

            @Override
            public boolean hasMoreEvents() {
                return false;
            }
            @Override
            public void close() {}
        };
    }
}
