/*
 * Handles ICQ extended-status traffic in both directions. When another user asks for our x-status,
 * it replies with the current ChattyIMS status type and extended message. When a contact's
 * x-status arrives, its title and description become that contact's status message, and observers
 * are notified through chattyIMS.handler.
 */
package com.cylatra.kernel.oscar;

import com.cylatra.kernel.Contact;
import com.cylatra.kernel.Status;
import com.cylatra.util.Debug;

import java.io.UnsupportedEncodingException;

import org.jimm.protocols.icq.exceptions.ConvertStringException;
import org.jimm.protocols.icq.integration.OscarInterface;
import org.jimm.protocols.icq.integration.events.XStatusRequestEvent;
import org.jimm.protocols.icq.integration.events.XStatusResponseEvent;
import org.jimm.protocols.icq.integration.listeners.XStatusListener;

class ChattyXStatusListener implements XStatusListener {

    private ChattyIMS chattyIMS;

    public ChattyXStatusListener(final ChattyIMS chattyIMS) {
        this.chattyIMS = chattyIMS;
    }

    @Override
    public void onXStatusRequest(final XStatusRequestEvent e) {
        // Before any status has been set there is nothing to report, so the request gets no reply.
        if (chattyIMS.status == null) {
            return;
        }
        try {
            Debug.info(ChattyXStatusListener.class, "X-status requested by %s", e.getSenderID());

            // The reply passes back the request's time, message ID and sender ID, and the status
            // type is mapped to the library's form by convertFromStatusType.
            OscarInterface.sendXStatus(chattyIMS.connection,
                    ChattyIMS.convertFromStatusType(chattyIMS.status.getType()), "12", chattyIMS.status.getExtStatusMessage(), e.getTime(), e.getMsgID(), e.getSenderID(), 4);

        } catch (ConvertStringException e1) {
            // Conversion and encoding failures are printed and then swallowed, so the requester
            // gets no reply.
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }


    @Override
    public void onXStatusResponse(final XStatusResponseEvent e) {
        Contact contact = chattyIMS.findContact(e.getSenderID());
        Status status = contact.getStatus();
        // A contact with no status yet is treated as ONLINE before the message is attached.
        if (status == null) {
            status = new Status(Status.Type.ONLINE);
        }
        status.setStatusMessage(String.format("%s %s", e.getTitle(), e.getDescription()));
        contact.setStatus(status);
        contact.dispatchChanged(chattyIMS.handler);

        Debug.info(ChattyXStatusListener.class, "Received x-status for %s: %s %s", e.getSenderID(), e.getTitle(), e.getDescription());
    }
}
