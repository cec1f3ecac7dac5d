/*
 * Base class for one messaging account. Subclasses implement login, logoff, sending, status and
 * persistence, and report events through the notify methods, which forward them to the ImInterface
 * data providers under this account's id. Each notify method does nothing while no ImInterface is
 * set. A per-account contactMap records every contact token passed to getContact, including those
 * written through the transaction from openTransaction, and notifyLogoff walks that map to mark
 * those contacts offline. create maps an Account type to its concrete subclass.
 */
package com.cylatra.kernel;

import android.os.Bundle;

import com.cylatra.R;
import com.cylatra.kernel.icq.HtmlFilter;
import com.cylatra.kernel.icq.IcqIms;
import com.cylatra.kernel.mock.MockIms;
import com.cylatra.kernel.xmpp.FacebookIMS;
import com.cylatra.kernel.xmpp.GtalkIMS;
import com.cylatra.kernel.xmpp.JabberIMS;
import com.cylatra.kernel.xmpp.VkontakteIMS;
import com.cylatra.service.ImInterface;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.enums.Account;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.enums.Status;
import com.cylatra.service.messages.MessageInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class IMS {
    /**
     * Keyed by contact token; these are the contacts that notifyLogoff marks offline, and entries
     * are added by getContact.
     */
    private Map<String,Contact> contactMap = new HashMap<String, Contact>();
    /**
     * Applied to every incoming message text before it reaches the message provider.
     */
    private HtmlFilter filter = new HtmlFilter();

    /**
     * Pairs a contact token with the account that owns it; subclasses can return their own subtype
     * by overriding createContact.
     */
    public static class Contact {
        private IMS ims;
        private String token;

        public Contact(IMS ims, String token) {
            this.ims = ims;
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public IMS getIms() {
            return ims;
        }
    }

    /**
     * Kinds of account input fields, each tied to a string resource id.
     */
    public enum DataInputType {
        LOGIN(R.string.login),
        PASSWORD(R.string.password),
        PORT(R.string.port),
        SERVER(R.string.server),
        ID(R.string.ID);

        private int stringId;

        DataInputType(int stringId) {
            this.stringId = stringId;
        }
    }

    /**
     * Account id taken from the ImsInfo record; every data-provider call in this class is keyed by
     * it.
     */
    private volatile int id;

    /**
     * Volatile so a change made on one thread is seen by callbacks on another; notifyLogoff copies
     * it into a local so its null check and its later uses all see the same value.
     */
    @Nullable
    private volatile ImInterface imInterface;

    protected ProxyInformation proxyInfo;

    /**
     * Any Account constant without a case here throws IllegalStateException.
     */
    public static IMS create(Account type) {
        IMS result;
        switch (type) {
            case ICQ:
                result = new IcqIms();
                break;
            case JABBER:
                result = new JabberIMS();
                break;
            case VK:
                result = new VkontakteIMS();
                break;
            case FB:
                result = new FacebookIMS();
                break;
            case GOOGLE_TALK:
                result = new GtalkIMS();
                break;
            case MOCK:
                result = new MockIms();
                break;
            default:
                throw new IllegalStateException("Should not reach here");
        }
        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProxyInfo(ProxyInformation proxyInfo) {
        this.proxyInfo = proxyInfo;
    }

    protected abstract void onRestore(Bundle arg) throws IllegalArgumentException;

    /**
     * onRestore runs first, so getName already reflects the restored settings when the display
     * name is pushed to the provider.
     */
    public void restore(Bundle arg) throws IllegalArgumentException {
        onRestore(arg);
        if (imInterface != null) {
            imInterface.getImsDataProvider().setImsDisplayName(id, getName());
        }
    }

    public abstract Bundle save();

    public abstract void login();

    public abstract void logoff();

    public abstract boolean isLoggedIn();

    public abstract void sendMessage(String token, MessageInfo message);

    /**
     * Resolves the message's contact id to its token through the contact provider, then calls the
     * protocol-specific overload; without an ImInterface the message is not sent.
     */
    public final void sendMessage(MessageInfo message) {
        if (imInterface != null) {
            String token = imInterface.getContactDataProvider().getContactInfo(message.getContactId()).getToken();
            sendMessage(token, message);
        }
    }

    public void notifyLogin() {
        if (imInterface != null) {
            imInterface.getImsDataProvider().setRealImsStatus(id, Status.ONLINE, "");
        }
    }

    public void notifyLogoff() {
        ImInterface imInterface = this.imInterface;
        if (imInterface != null) {
            imInterface.getImsDataProvider().setRealImsStatus(id, Status.OFFLINE, "");
            ContactDataProvider cdp = imInterface.getContactDataProvider();
            // All status changes go into one transaction, which is committed once after the loop.
            ContactDataProvider.Transaction transaction = cdp.openTransaction(id);
            for (Contact contact : contactMap.values()) {
                // Only contacts whose stored status is not already OFFLINE are written.
                if (cdp.getContactInfo(id, contact.token).getStatus() != Status.OFFLINE) {
                    transaction.setStatus(contact.token, Status.OFFLINE, "");
                }
            }
            transaction.commit();
        }
    }

    public void notifyError(ImsError err) {
        if (imInterface != null) {
            imInterface.getImsDataProvider().setImsInfoErrorState(id, err);
        }
    }

    public void notifyCustomStatusSet(Status newStatus, String customStatusMsg) {
        if (imInterface != null) {
            imInterface.getImsDataProvider().setRealImsStatus(id, newStatus, customStatusMsg);
        }
    }

    /**
     * Looks up the local contact id for this account and token, then passes on the text after the
     * HtmlFilter has run over it.
     */
    public void notifyMessageReceived(Contact cnt, String text) {
        if (this.imInterface != null) {
            ImInterface imInterface = this.imInterface;
            int contactId = imInterface.getContactDataProvider().getContactInfo(id, cnt.token).getId();
            imInterface.getMessageDataProvider().notifyNewMessageReceived(contactId, filter.filter(text));
        }
    }

    public void notifyMessageSent(int localMsgId) {
        if (imInterface != null) {
            imInterface.getMessageDataProvider().setMessageSent(localMsgId);
        }
    }

    public abstract void setStatus(Status status, String customMessage);

    public abstract String getName();

    public abstract String getUid();

    /* checks whether contact is in the internal map */
    protected boolean isContactExist(String token) {
        return contactMap.containsKey(token);
    }

    public Collection<Contact> getContacts() {
        return contactMap.values();
    }

    /* returns Contact from internal map, creating and placing it there if absent */
    protected Contact getContact(String token) {
        Contact contact = contactMap.get(token);
        if (contact == null) {
            contact = createContact(token);
            contactMap.put(token, contact);
        }
        return contact;
    }

    /**
     * Without an ImInterface the degenerate transaction is returned; otherwise this account's
     * provider transaction is wrapped so that written tokens are recorded in contactMap.
     */
    protected ContactDataProvider.Transaction openTransaction() {
        return imInterface != null ? new ImsTransactionWrapper(imInterface.getContactDataProvider().openTransaction(id)) : ContactDataProvider.Transaction.degenerate();
    }

    protected Contact createContact(String token) {
        return new Contact(this, token);
    }

    public void setImInterface(@Nullable ImInterface imInterface) {
        this.imInterface = imInterface;
    }

    /**
     * Delegates every call to the provider's transaction; setMetainfo and setStatus first call
     * getContact so each token they write is recorded for notifyLogoff.
     */
    private class ImsTransactionWrapper extends ContactDataProvider.Transaction {
        private final ContactDataProvider.Transaction transaction;

        private ImsTransactionWrapper(ContactDataProvider.Transaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public void setGroup(String contactToken, String groupName) {
            transaction.setGroup(contactToken, groupName);
        }

        @Override
        public void setMetainfo(String contactToken, Metainfo metaInfoType, String metaInfoStr) {
            getContact(contactToken);
            transaction.setMetainfo(contactToken, metaInfoType, metaInfoStr);
        }

        @Override
        public void setStatus(String contactToken, Status status, String statusMsg) {
            getContact(contactToken);
            transaction.setStatus(contactToken, status, statusMsg);
        }

        @Override
        public void removeContact(String contactToken) {
            transaction.removeContact(contactToken);
        }

        @Override
        public void commit() {
            transaction.commit();
        }
    }
}
