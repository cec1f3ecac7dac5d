/*
 * Receives the ICQ library's meta-info callbacks, which carry a user's directory records (short,
 * basic, e-mail, work, interests, more, notes, affiliations) and the results of registering a new
 * UIN. Only the short and basic records lead to any action, and that action is a single debug
 * line. Every other callback returns at once, so its event data is dropped and nothing is stored
 * or passed on to the rest of the program.
 */
package com.cylatra.kernel.oscar;

import com.cylatra.util.Debug;

import org.jimm.protocols.icq.integration.events.MetaAffilationsUserInfoEvent;
import org.jimm.protocols.icq.integration.events.MetaBasicUserInfoEvent;
import org.jimm.protocols.icq.integration.events.MetaEmailUserInfoEvent;
import org.jimm.protocols.icq.integration.events.MetaInterestsUserInfoEvent;
import org.jimm.protocols.icq.integration.events.MetaMoreUserInfoEvent;
import org.jimm.protocols.icq.integration.events.MetaNoteUserInfoEvent;
import org.jimm.protocols.icq.integration.events.MetaShortUserInfoEvent;
import org.jimm.protocols.icq.integration.events.MetaWorkUserInfoEvent;
import org.jimm.protocols.icq.integration.events.UINRegistrationFailedEvent;
import org.jimm.protocols.icq.integration.events.UINRegistrationSuccessEvent;
import org.jimm.protocols.icq.integration.listeners.MetaInfoListener;

class ChattyMetaInfoListener implements MetaInfoListener {
    @Override
    public void onShortUserInfo(final MetaShortUserInfoEvent e) {
        // Logs under ChattyIMS.class rather than this listener's own class, so the line shows up
        // under the IMS's debug tag; the event's contents are not read.
        Debug.debug(ChattyIMS.class, "onShortUserInfo");
    }

    @Override
    public void onBasicUserInfo(final MetaBasicUserInfoEvent e) {
        Debug.debug(ChattyIMS.class, "onBasicUserInfo");
    }

    @Override
    public void onEmailUserInfo(final MetaEmailUserInfoEvent e) {
    }

    @Override
    public void onWorkUserInfo(final MetaWorkUserInfoEvent e) {
    }

    @Override
    public void onInterestsUserInfo(final MetaInterestsUserInfoEvent e) {
    }

    @Override
    public void onMoreUserInfo(final MetaMoreUserInfoEvent e) {
    }

    @Override
    public void onNotesUserInfo(final MetaNoteUserInfoEvent e) {
    }

    @Override
    public void onAffilationsUserInfo(final MetaAffilationsUserInfoEvent e) {
    }

    /**
     * Registration success and failure are both ignored here; neither result reaches the IMS
     * listeners from this class.
     */
    @Override
    public void onRegisterNewUINSuccess(final UINRegistrationSuccessEvent e) {
    }

    @Override
    public void onRegisterNewUINFailed(final UINRegistrationFailedEvent e) {
    }
}
