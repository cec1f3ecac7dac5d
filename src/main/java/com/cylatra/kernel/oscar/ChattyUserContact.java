/*
 * Represents the logged-in account itself as a Contact backed by its ChattyIMS. The nick is copied
 * once from the login at construction, while UID, IMS and status are read from the IMS on every
 * call. Sending to it or removing it throws UnsupportedOperationException, and isUser returns true
 * so it can be told apart from roster entries.
 */
package com.cylatra.kernel.oscar;

import com.cylatra.kernel.Contact;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.Message;
import com.cylatra.kernel.Status;

public class ChattyUserContact extends Contact {

    ChattyIMS ims;

    public ChattyUserContact(final ChattyIMS ims) {
        this.ims = ims;

        setNick(ims.getLogin().toString());
    }

    @Override
    public void sendMessage(final Message message) {
        throw new UnsupportedOperationException("Cannot send messages to yourself");
    }

    @Override
    public void removeFromAccount() {
        throw new UnsupportedOperationException("Cannot remove user contact");
    }

    @Override
    public boolean isUser() {
        return true;
    }

    @Override
    public String getUID() {
        return ims.getUid();
    }

    @Override
    public IMS getIMS() {
        return ims;
    }

    @Override
    public Status getStatus() {
        return ims.getStatus();
    }

}
