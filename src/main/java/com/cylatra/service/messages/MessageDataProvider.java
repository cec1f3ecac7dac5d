package com.cylatra.service.messages;

import android.util.SparseArray;

import java.util.List;

/**
 * Keeps the messages of all chats; a chat id is the id of its contact.
 */
public interface MessageDataProvider {

    /**
     * The wrapper delivers these on the UI thread; the implementation calls them on its GUI
     * handler thread or on the thread adding the listener.
     */
    interface Listener {
        /**
         * The map is keyed by contact id and has one entry per chat with unread incoming messages;
         * totalCount is the number of those messages.
         */
        void onIncomingUnreadMessagesSetChanged(SparseArray<List<MessageInfo>> unreadByChatId, int totalCount);

        void onMessageStateChanged(MessageInfo mi);

        void onMessageSendAttempt(MessageInfo mi);
    }

    void addMessageListener(Listener listener);

    void removeMessageListener(Listener listener);

    void sendMessage(int contactId, String text);

    void notifyNewMessageReceived(int contactId, String text);

    void setMessageSent(int localMsgId);

    void setMessageRead(int messageId);

    /**
     * Up to count stored messages of the chat with ids below beforeId, the newest first. It waits
     * for the pending writes, so it is called off the UI thread.
     */
    List<MessageInfo> getMessages(int chatId, int beforeId, int count);
}
