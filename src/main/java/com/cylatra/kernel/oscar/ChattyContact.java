/*
 * A Contact of a ChattyIMS, keyed by its full UID, with a short id taken from the part before the
 * first '@'. Messages go out through the IMS addressed to that short id, and the short id also
 * stands in as the nick while none is set.
 */
package com.cylatra.kernel.oscar;

import com.cylatra.kernel.Contact;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.Message;

public class ChattyContact extends Contact {

    private String id;
    private ChattyIMS chattyIMS;
    private String uid;

    public ChattyContact(String uid, ChattyIMS ims) {
        // For "abc@xyz" id is "abc"; a UID with no '@' is used whole.
        this.id = uid.split("@")[0];
        this.chattyIMS = ims;
        this.uid = uid;
    }

    @Override
    public void sendMessage(Message message) {
        this.chattyIMS.sendMessage(id, message);
    }

    @Override
    public IMS getIMS() {
        return this.chattyIMS;
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public String getNick() {
        // An unset or empty nick falls back to the short id.
        return (super.getNick() == null || super.getNick().length() == 0) ? id : super.getNick();
    }

    @Override
    public void removeFromAccount() {
        // no-op
    }

    protected String getId() {
        return id;
    }
}
