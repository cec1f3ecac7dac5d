/*
 * Applies buddy presence changes from the ICQ library to the matching contact and notifies that
 * contact's observers through chattyIMS.handler. Both an arrival and a departure first send an
 * x-status request for that user ID. An arrival maps the library's status mode to a Status type,
 * and a departure always sets OFFLINE.
 */
package com.cylatra.kernel.oscar;

import com.cylatra.kernel.Contact;
import com.cylatra.kernel.Status;

import org.jimm.protocols.icq.integration.OscarInterface;
import org.jimm.protocols.icq.integration.events.IncomingUserEvent;
import org.jimm.protocols.icq.integration.events.OffgoingUserEvent;
import org.jimm.protocols.icq.integration.listeners.UserStatusListener;

class ChattyUserStatusListener implements UserStatusListener {

    private ChattyIMS chattyIMS;


    public ChattyUserStatusListener(final ChattyIMS chattyIMS) {
        this.chattyIMS = chattyIMS;
    }

    @Override
    public void onIncomingUser(final IncomingUserEvent e) {
        OscarInterface.sendXStatusRequest(chattyIMS.connection, e.getIncomingUserId());

        // The result is used with no null check, so this relies on the user ID already being known
        // to findContact.
        ChattyContact contact = chattyIMS.findContact(e.getIncomingUserId());
        contact.setStatus(new Status(ChattyIMS.convertFromStatusModeEnum(e.getStatusMode())));
        contact.dispatchChanged(chattyIMS.handler);
    }

    @Override
    public void onOffgoingUser(final OffgoingUserEvent e) {
        OscarInterface.sendXStatusRequest(chattyIMS.connection, e.getOffgoingUserId());

        Contact contact = chattyIMS.findContact(e.getOffgoingUserId());
        contact.setStatus(new Status(Status.Type.OFFLINE));
        contact.dispatchChanged(chattyIMS.handler);
    }

}
