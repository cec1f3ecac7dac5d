/*
 * Turns the ICQ library's events about our own connection into ChattyIMS state changes and
 * notifications to its IMS.Listener list. Listener calls are posted to chattyIMS.handler, so they
 * run on that handler, while field updates happen directly on the callback thread. Login,
 * connection error and authorization failure each clear performingAction, which releases the
 * in-progress flag; logout hands off to postOffline.
 */
package com.cylatra.kernel.oscar;

import com.cylatra.kernel.CouldNotAutorizateException;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.Status;

import org.jimm.protocols.icq.integration.OscarInterface;
import org.jimm.protocols.icq.integration.events.LoginErrorEvent;
import org.jimm.protocols.icq.integration.events.StatusEvent;
import org.jimm.protocols.icq.integration.listeners.OurStatusListener;

class ChattyOurStatusListener implements OurStatusListener {

    private ChattyIMS chattyIMS;


    public ChattyOurStatusListener(final ChattyIMS chattyIMS) {
        this.chattyIMS = chattyIMS;
    }

    @Override
    public void onLogout() {
        chattyIMS.postOffline();
    }

    @Override
    public void onLogin() {
        chattyIMS.handler.post(new Runnable() {
            public void run() {
                for (IMS.Listener listener : chattyIMS.getListeners()) {
                    listener.onLogin(chattyIMS);
                }
            }
        });
        chattyIMS.status = new Status(Status.Type.ONLINE);
        chattyIMS.performingAction.set(false);
        // Once logged in, asks the server for the stored contact list and then for queued offline
        // messages, both over the connection that just authenticated.
        OscarInterface.sendContactListRequest(chattyIMS.connection);
        OscarInterface.requestOfflineMessages(chattyIMS.connection);
    }


    @Override
    public void onConnectionError(final String errorDescription) {
        // A connection error reaches listeners as a logoff, not as an error, and the IMS status is
        // left as it was.
        chattyIMS.handler.post(new Runnable() {
            public void run() {
                for (IMS.Listener listener : chattyIMS.getListeners()) {
                    listener.onLogoff(chattyIMS);
                }
            }
        });
        chattyIMS.performingAction.set(false);
    }

    @Override
    public void onAuthorizationFailed(final LoginErrorEvent e) {
        chattyIMS.handler.post(new Runnable() {
            public void run() {
                for (IMS.Listener listener : chattyIMS.getListeners()) {
                    // A new exception carrying the library's error message is built for each
                    // listener.
                    listener.onError(chattyIMS, new CouldNotAutorizateException(e.getErrorMessage()));
                }
            }
        });
        chattyIMS.performingAction.set(false);
    }


    @Override
    public void onStatusResponse(final StatusEvent e) {
    }
}
