/*
 * Callbacks for a chat screen: closing or switching chats, editing and sending a message.
 */
package com.cylatra.activity.listeners;

public interface ChatSupport extends ContactInfoSupport {
    void onChatClosed(int chatId);
    void onSendMessage(String text);
    void onChatSelected(int index);
    void onMessageChanged(String newText);
}
