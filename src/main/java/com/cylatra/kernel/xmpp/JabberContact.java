/*
 * Extends the IMS contact with the Smack roster entry and chat tied to it, both null until their
 * setters are called and replaceable at any time.
 */
package com.cylatra.kernel.xmpp;

import com.cylatra.kernel.IMS;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.RosterEntry;

/**
 * Contact for jabber-based IM
 */
class JabberContact extends IMS.Contact {
  private RosterEntry rosterEntry;
  private Chat chat;

  JabberContact(final JabberIMS ims, final String token) {
    super(ims, token);
  }

  public void setEntry(final RosterEntry entry) {
    this.rosterEntry = entry;
  }

  public RosterEntry getEntry() {
    return rosterEntry;
  }

  public void setChat(final Chat chat) {
    this.chat = chat;
  }

  public Chat getChat() {
    return chat;
  }
}
