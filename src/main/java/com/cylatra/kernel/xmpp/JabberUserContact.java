/*
 * Represents the signed-in account itself as a contact of the given IMS, keyed by that IMS's uid;
 * sending does nothing, contact data and avatar are null, and removal always throws.
 */
package com.cylatra.kernel.xmpp;

import android.graphics.drawable.Drawable;

import com.cylatra.kernel.Contact;
import com.cylatra.kernel.Message;

import java.util.List;

public class JabberUserContact extends JabberContact {

    public JabberUserContact( JabberIMS ims) {
        super( ims, ims.getUid());
        setIms( ims);
    }

    public void sendMessage( Message message) {
    }

    public List<Contact.ContactData> getAllContactData() {
        return null;
    }

    public Drawable getAvatar() {
        return null;
    }

    public void removeFromAccount() {
        throw new IllegalStateException( "Could not remove user account");
    }

}
