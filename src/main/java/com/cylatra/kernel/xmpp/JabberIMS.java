/*
 * XMPP account built on Smack. Login starts a background connection thread configured from the
 * restored login, password, host and port, and the thread reports back through the listener
 * methods here. Roster snapshots and changes are written to the contact store in transactions,
 * presence updates touch only known contacts, and each chat routes its messages to this object.
 * vCards serve both avatar loading and search. Most methods use thread, so onLogin must have run
 * first; save and onRestore persist the four settings under the same keys.
 */
package com.cylatra.kernel.xmpp;

import android.os.Bundle;

import com.cylatra.kernel.IMS;
import com.cylatra.kernel.SynchronizedIms;
import com.cylatra.kernel.avatars.AvatarManager;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.enums.Status;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.service.search.SearchResult;
import com.cylatra.service.search.SearchService;
import com.cylatra.util.Debug;
import com.cylatra.util.Factory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * XMPP account: the connection lives in a {@link ConnectionThread}; roster, presences and chats come
 * back through the listeners this class implements.
 */
public class JabberIMS extends SynchronizedIms implements AvatarManager.Support, SearchService.Support,
                                                          FullConnectionListener, FullRosterListener,
                                                          ChatManagerListener, MessageListener {
  /**
   * Used when the stored port is 0, which is also what getInt returns for a missing port key.
   */
  private static final int DEFAULT_PORT = 5222;

  private String login;
  private String password;
  private String host;
  private int port;
  /**
   * Replaced on each login; volatile so that other threads see the newest one.
   */
  private volatile ConnectionThread thread;

  @Override
  protected void onLogin() {
    // A factory instead of a fixed config, so the thread asks for one when it connects and host,
    // port and proxy are read at that moment.
    thread = new ConnectionThread(new Factory<ConnectionConfiguration>() {
      @Override
      public ConnectionConfiguration create() {
        return getNewConnectionConfig();
      }
    }, preprocessLogin(login), password);
    // Listeners are set before start, so no early callback is missed.
    thread.setFullConnectionListener(this);
    thread.setFullRosterListener(this);
    thread.setChatManagerListener(this);
    thread.start();
  }

  @Override
  protected void onLogoff() {
    thread.shutdown();
  }

  @Override
  protected void onSetStatus(final Status status, final String extStatus) {
    thread.getConnection().sendPacket(SmackAdapter.convertToPresence(status, extStatus));
    // Reported as set right after sending, without waiting for any server reply.
    notifyCustomStatusSet(status, extStatus);
  }

  @Override
  protected void onSendMessage(final String uid, final MessageInfo info) {
    final JabberContact contact = getContact(uid);
    try {
      // A chat is created once per contact and then reused; processMessage may already have stored
      // one for incoming messages.
      if(contact.getChat() == null)
        contact.setChat(thread.getConnection().getChatManager().createChat(uid, null));
      contact.getChat().sendMessage(info.getText());
      // On XMPPException the message is only logged and never reported as sent.
      notifyMessageSent(info.getId());
    } catch(XMPPException ex) {
      Debug.error(ex);
    }
  }

  protected ConnectionConfiguration getNewConnectionConfig() {
    // Port 0 means unset; for example, a restored port of 0 connects to 5222.
    return new ConnectionConfiguration(host, port == 0 ? DEFAULT_PORT : port, getJabberProxyInfo());
  }

  protected ProxyInfo getJabberProxyInfo() {
    // Falls back to no proxy when the inherited proxyInfo is null.
    return proxyInfo == null ? ProxyInfo.forNoProxy() : new ProxyInfo(SmackAdapter.convertToProxyType(proxyInfo.type),
        proxyInfo.address, proxyInfo.port, proxyInfo.username, proxyInfo.password);
  }

  /**
   * Hook for subclasses; the result is both the login sent to the server and the base for getUid.
   */
  protected String preprocessLogin(final String login) {
    return login;
  }

  /**
   * @return whether a roster item with this address is a contact
   */
  protected boolean acceptUid(final String uid) {
    // Hook for subclasses; writeEntries skips any roster entry rejected here.
    return true;
  }

  protected String getLogin() {
    return login;
  }

  @Override
  public void connectionEstablished() {
    notifyLogin();
  }

  @Override
  public void connectionClosed() {
    notifyLogoff();
  }

  @Override
  public void connectionClosedOnError(final Exception ex) {
    Debug.error(ex);
    // The listener is detached before disconnecting, so the disconnect does not report a second
    // close here.
    thread.getConnection().removeConnectionListener(this);
    thread.getConnection().disconnect();
    thread.shutdown();
    // Logoff is notified only if login had completed, while the error is reported either way.
    if(isLoggedIn())
      notifyLogoff();
    notifyError(SmackAdapter.convertFromConnectionException(ex));
  }

  /**
   * Reconnection progress is not passed on to the account.
   */
  @Override
  public void reconnectingIn(final int seconds) {
  }

  @Override
  public void reconnectionSuccessful() {
  }

  @Override
  public void reconnectionFailed(final Exception ex) {
  }

  @Override
  public void onRosterReady(@NotNull final Roster roster) {
    writeEntries(roster, roster.getEntries());
  }

  @Override
  public void entriesAdded(final Collection<String> addresses) {
    // Looks each address up in the live roster, so one writer handles both full and partial
    // updates.
    final Roster roster = thread.getConnection().getRoster();
    final Collection<RosterEntry> entries = new ArrayList<RosterEntry>();
    for(String address: addresses)
      entries.add(roster.getEntry(address));
    writeEntries(roster, entries);
  }

  @Override
  public void entriesUpdated(final Collection<String> addresses) {
    // Updates reuse the add path, which overwrites the name, group and status of each entry.
    entriesAdded(addresses);
  }

  @Override
  public void entriesDeleted(final Collection<String> addresses) {
    // All deletions go into one transaction committed at the end.
    final ContactDataProvider.Transaction transaction = openTransaction();
    for(String address: addresses)
      transaction.removeContact(address);
    transaction.commit();
  }

  @Override
  public void presenceChanged(final Presence presence) {
    // Presence comes from a full address with resource, and the bare address is the contact key.
    final String uid = StringUtils.parseBareAddress(presence.getFrom());
    // Presences of addresses not in the contact list are dropped.
    if(isContactExist(uid)) {
      final ContactDataProvider.Transaction transaction = openTransaction();
      transaction.setStatus(uid, SmackAdapter.convertFromPresence(presence), statusText(presence));
      transaction.commit();
    }
  }

  private void writeEntries(final Roster roster, final Collection<RosterEntry> entries) {
    final ContactDataProvider.Transaction transaction = openTransaction();
    for(RosterEntry entry: entries) {
      final String uid = entry.getUser();
      // Skipped entries get neither a contact object nor any stored data.
      if(!acceptUid(uid))
        continue;

      getContact(uid).setEntry(entry);
      final Iterator<RosterGroup> groups = entry.getGroups().iterator();
      final Presence presence = roster.getPresence(uid);
      // Falls back to the address when the entry has no name; for example, an unnamed user@host is
      // stored with login user@host.
      transaction.setMetainfo(uid, Metainfo.LOGIN, entry.getName() == null ? uid : entry.getName());
      // Only the first group is kept, and an entry without groups gets the empty group.
      transaction.setGroup(uid, groups.hasNext() ? groups.next().getName() : "");
      transaction.setStatus(uid, SmackAdapter.convertFromPresence(presence), statusText(presence));
    }
    // One commit covers the whole batch.
    transaction.commit();
  }

  private static String statusText(final Presence presence) {
    // A null status text becomes the empty string.
    return presence.getStatus() == null ? "" : presence.getStatus();
  }

  @Override
  public void chatCreated(final Chat chat, final boolean createdLocally) {
    // Every chat, whether opened here or by the other side, routes its messages to processMessage.
    chat.addMessageListener(this);
  }

  @Override
  public void processMessage(final Chat chat, final Message message) {
    // Messages without a body are ignored.
    if(message.getBody() != null) {
      final JabberContact contact = getContact(StringUtils.parseBareAddress(chat.getParticipant()));
      // Stores the chat, so onSendMessage reuses it for replies.
      contact.setChat(chat);
      notifyMessageReceived(contact, message.getBody());
    }
  }

  @Override
  public boolean canLoadAvatarRightNow() {
    return isLoggedIn();
  }

  /**
   * The vCard gives the contact's metainfo as well as the avatar
   */
  @Override
  public void loadAvatar(final AvatarManager.Observer observer, final String token) {
    try {
      // The transaction is committed only in the onAvatar callback.
      final ContactDataProvider.Transaction transaction = openTransaction();
      SmackAdapter.parseVCard(loadVCard(token), new SmackAdapter.VCardParseObserver() {
        @Override
        public void onMetainfo(Metainfo metainfoKey, String metainfoValue) {
          transaction.setMetainfo(token, metainfoKey, metainfoValue);
        }

        @Override
        public void onAvatar(@Nullable byte[] avatar) {
          transaction.commit();
          // A null avatar is passed on as null rather than as an error.
          observer.notifyAvatarLoaded(avatar == null ? null : AvatarManager.createBitmap(avatar));
        }
      });
    } catch(XMPPException ex) {
      observer.notifyLoadingError();
    }
  }

  private VCard loadVCard(final String uid) throws XMPPException {
    final VCard vCard = new VCard();
    vCard.load(thread.getConnection(), uid);
    return vCard;
  }

  @Override
  public boolean canSearchRightNow() {
    return isLoggedIn();
  }

  /**
   * Looks the address up by its vCard
   */
  @Override
  public void search(final String criteria, final SearchService.Observer observer) {
    try {
      final VCard vCard = loadVCard(criteria);
      // The searched address becomes the result's token, which add later reads back.
      final SearchResult result = observer.obtainSearchResult();
      result.putMetainfo(Metainfo.TOKEN, criteria);
      SmackAdapter.parseVCard(vCard, new SmackAdapter.VCardParseObserver() {
        @Override
        public void onMetainfo(Metainfo metainfoKey, String metainfoValue) {
          result.putMetainfo(metainfoKey, metainfoValue);
        }

        // Avatars are not part of search results.
        @Override
        public void onAvatar(@Nullable byte[] avatar) {
        }
      });
      // One address yields at most one result, and finish is signalled after it is filled.
      observer.notifyFinish();
    } catch(XMPPException ex) {
      observer.notifyError(ex);
    }
  }

  @Override
  public void add(final SearchResult result, @Nullable final String groupName) {
    try {
      // A null groupName creates the entry with no groups.
      thread.getConnection().getRoster().createEntry(result.getMetainfo(Metainfo.TOKEN), result.getDisplayName(),
          groupName == null ? null : new String[] {groupName});
    } catch(XMPPException ex) {
      Debug.error(ex);
    }
  }

  @Override
  protected JabberContact getContact(final String token) {
    // Narrows the type for callers that need the chat and roster entry.
    return (JabberContact) super.getContact(token);
  }

  @Override
  protected IMS.Contact createContact(final String token) {
    return new JabberContact(this, token);
  }

  @Override
  public Bundle save() {
    // Keys must match those that onRestore reads.
    final Bundle data = new Bundle();
    data.putString("login", login);
    data.putString("password", password);
    data.putString("host", host);
    data.putInt("port", port);
    return data;
  }

  @Override
  protected void onRestore(final Bundle data) throws IllegalArgumentException {
    login = data.getString("login");
    password = data.getString("password");
    host = data.getString("host");
    // A missing port reads as 0, which getNewConnectionConfig maps to the default port.
    port = data.getInt("port");
  }

  @Override
  public String getUid() {
    final String uid = preprocessLogin(login);
    return uid.contains("@") ? uid : uid + "@" + host;
  }

  @Override
  public String getName() {
    // The account's display name is its full address.
    return getUid();
  }
}
