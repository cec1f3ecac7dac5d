/*
 * Handles contact-list events from the OscarConnection: for each listed entry it looks up the
 * ChattyContact through ChattyIMS.findContact, copies the entry's nick onto it and dispatches a
 * change through the IMS's handler. The SSI acknowledgement and authorization callbacks are
 * received but do nothing.
 */
package com.cylatra.kernel.oscar;

import org.jimm.protocols.icq.contacts.Contact;
import org.jimm.protocols.icq.integration.events.ContactListEvent;
import org.jimm.protocols.icq.integration.events.SsiAuthReplyEvent;
import org.jimm.protocols.icq.integration.events.SsiAuthRequestEvent;
import org.jimm.protocols.icq.integration.events.SsiFutureAuthGrantEvent;
import org.jimm.protocols.icq.integration.events.SsiModifyingAckEvent;
import org.jimm.protocols.icq.integration.listeners.ContactListListener;

class ChattyContactListListener implements ContactListListener {

    private ChattyIMS chattyIMS;

    public ChattyContactListListener(ChattyIMS ims) {
        this.chattyIMS = ims;
    }

    @Override
    public void onUpdateContactList(ContactListEvent event) {
        for (Contact jimmContact : event.contactList) {
            // findContact turns the entry's bare id into the full id@UID_HOST UID used as the
            // contact key.
            ChattyContact contact = chattyIMS.findContact(jimmContact.id);
            contact.setNick(jimmContact.nick);
            // Passes the IMS's handler, so the change notice goes through the same handler as
            // other IMS notifications.
            contact.dispatchChanged(chattyIMS.handler);
        }
    }

    @Override
    public void onSsiModifyingAck(SsiModifyingAckEvent e) {

    }

    @Override
    public void onSsiFutureAuthGrant(SsiFutureAuthGrantEvent e) {

    }

    @Override
    public void onSsiAuthRequest(SsiAuthRequestEvent e) {

    }

    @Override
    public void onSsiAuthReply(SsiAuthReplyEvent e) {

    }
}
