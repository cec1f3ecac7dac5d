/*
 * Passes messages arriving over the OscarConnection on to ChattyIMS. Live messages, URL messages
 * and offline messages each have their sender id resolved to a ChattyContact through findContact,
 * and their text is dispatched as an incoming Message to the IMS listeners. Acknowledgements,
 * errors and missed-message events are received but ignored.
 */
package com.cylatra.kernel.oscar;

import org.jimm.protocols.icq.integration.events.IncomingMessageEvent;
import org.jimm.protocols.icq.integration.events.IncomingUrlEvent;
import org.jimm.protocols.icq.integration.events.MessageAckEvent;
import org.jimm.protocols.icq.integration.events.MessageErrorEvent;
import org.jimm.protocols.icq.integration.events.MessageMissedEvent;
import org.jimm.protocols.icq.integration.events.OfflineMessageEvent;
import org.jimm.protocols.icq.integration.listeners.MessagingListener;

class ChattyMessagingListener implements MessagingListener {

    private ChattyIMS chattyIMS;

    public ChattyMessagingListener(ChattyIMS ims) {
        this.chattyIMS = ims;
    }

    @Override
    public void onIncomingMessage(IncomingMessageEvent incomingMessageEvent) {
        // The sender's bare id becomes the full UID, so the message is tied to the same contact
        // object used elsewhere.
        chattyIMS.dispatchIncomingMessage(chattyIMS.findContact(incomingMessageEvent.getSenderID()),
                incomingMessageEvent.getMessage());
    }

    @Override
    public void onMessageAck(MessageAckEvent messageAckEvent) {

    }

    @Override
    public void onIncomingUrl(IncomingUrlEvent incomingUrlEvent) {
        // URL events take the same path; only their getMessage text is passed on.
        chattyIMS.dispatchIncomingMessage(chattyIMS.findContact(incomingUrlEvent.getSenderID()),
                incomingUrlEvent.getMessage());
    }

    @Override
    public void onMessageError(MessageErrorEvent messageErrorEvent) {

    }

    @Override
    public void onMessageMissed(MessageMissedEvent messageMissedEvent) {

    }

    @Override
    public void onOfflineMessage(OfflineMessageEvent offlineMessageEvent) {
        // Offline messages use the sender UIN from the event and reach listeners like live
        // messages.
        chattyIMS.dispatchIncomingMessage(chattyIMS.findContact(offlineMessageEvent.getSenderUin()),
                offlineMessageEvent.getMessage());
    }
}
