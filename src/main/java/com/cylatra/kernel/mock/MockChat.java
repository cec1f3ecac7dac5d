/*
 * Keeps an in-memory list of messages in insertion order and serves pages of it newest first. The
 * listener, send and status methods do nothing.
 */
package com.cylatra.kernel.mock;

import com.cylatra.service.messages.MessageDataProvider;
import com.cylatra.service.messages.MessageInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * Test chat that keeps its messages in memory and hands them out as the stored history.
 */
public class MockChat implements MessageDataProvider {

    private List<MessageInfo> events = new LinkedList<MessageInfo>();

    @Override
    public List<MessageInfo> getMessages(int chatId, int beforeId, int count) {
        List<MessageInfo> result = new LinkedList<MessageInfo>();
        // Walks from the newest end, taking messages whose id is below beforeId until count is
        // reached; chatId is ignored. With ids 1 to 5, beforeId 4 and count 2, this returns ids 3
        // then 2.
        for (int i = events.size() - 1; i >= 0 && result.size() < count; i--) {
            if (events.get(i).getId() < beforeId) {
                result.add(events.get(i));
            }
        }
        return result;
    }

    public void addIncomingMessage(String messageString) {
        events.add(new MockMessage(messageString, true));
    }

    public void addOutgoingMessage(String messageString) {
        events.add(new MockMessage(messageString, false));
    }

    @Override
    public void addMessageListener(Listener listener) {
    }

    @Override
    public void removeMessageListener(Listener listener) {
    }

    @Override
    public void sendMessage(int contactId, String text) {
    }

    @Override
    public void notifyNewMessageReceived(int contactId, String text) {
    }

    @Override
    public void setMessageSent(int localMsgId) {
    }

    @Override
    public void setMessageRead(int messageId) {
    }

    private class MockMessage extends MessageInfo {
        MockMessage(String text, boolean incoming) {
            // Ids are 1-based insertion positions, because the size is read before the message is
            // added. Every message is created read and sent.
            this.id = events.size() + 1;
            this.text = text;
            this.incoming = incoming;
            this.read = true;
            this.sent = true;
            this.time = System.currentTimeMillis();
        }
    }
}
