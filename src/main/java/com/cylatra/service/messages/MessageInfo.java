package com.cylatra.service.messages;

/**
 * A message of a chat: the chat is the contact's, so its id is the contact id.
 */
public class MessageInfo {
    /**
     * Only the provider in this package sets these fields; from outside, they can only be read
     * through the getters.
     */
    protected int id;
    protected int contactId;
    /**
     * This is null for messages loaded from storage; StoredMessage overrides getText to decrypt
     * textEncrypted instead.
     */
    protected String text;
    protected byte[] textEncrypted;
    protected long time;
    protected boolean read;
    protected boolean sent;
    protected boolean incoming;

    public int getId() {
        return id;
    }

    public int getContactId() {
        return contactId;
    }

    public String getText() {
        return text;
    }

    public byte[] getTextEncrypted() {
        return textEncrypted;
    }

    public long getTime() {
        return time;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSent() {
        return sent;
    }

    public boolean isIncoming() {
        return incoming;
    }
}
