/*
 * Runs one account over an OscarConnection. restore builds the connection from a saved id and
 * password and registers the listener classes that feed events back through findContact,
 * dispatchIncomingMessage and the contact fields. login, logoff and setStatus drive the
 * connection, with performingAction blocking setStatus until postOffline clears it. Contacts made
 * by the fabricator are kept in contactList, and messages and logoff notices reach listeners by
 * being posted through one Handler. restore must run before save, sendMessage or login do anything
 * with the connection.
 */
package com.cylatra.kernel.oscar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import com.cylatra.kernel.AvatarLoader;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.ContactFactory;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.Message;
import com.cylatra.kernel.Status;
import com.cylatra.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jimm.protocols.icq.core.OscarConnection;
import org.jimm.protocols.icq.exceptions.ConvertStringException;
import org.jimm.protocols.icq.integration.OscarInterface;
import org.jimm.protocols.icq.setting.enumerations.StatusModeEnum;
import org.jimm.protocols.icq.setting.enumerations.XStatusModeEnum;

public class ChattyIMS extends IMS implements AvatarLoader.Support {

    public static final String NAME = "ICQ";

    protected static final String HOST = "login.icq.com";
    private static final int PORT = 5190;
    /**
     * Appended after '@' to build both the account UID in restore and contact UIDs in findContact.
     */
    protected static final String UID_HOST = "icq.com";

    protected OscarConnection connection;
    /**
     * A plain LinkedList filled and emptied by the fabricator; setStatus iterates over a copy.
     */
    protected List<ChattyContact> contactList = new LinkedList<ChattyContact>();
    protected String uid = null;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the IMS,
     * and every listener notification runs there.
     */
    protected Handler handler = new Handler();
    protected Status status = new Status(Status.Type.OFFLINE);
    /**
     * Set by login and logoff; while set, setStatus does nothing. postOffline clears it.
     */
    protected final AtomicBoolean performingAction = new AtomicBoolean(false);
    protected ChattyUserContact userContact;

    /**
     * Creating a contact registers it in contactList; recycling removes it and detaches it from
     * this IMS.
     */
    private ContactFactory.Fabricator fabricator = new ContactFactory.Fabricator() {
        @Override
        public Contact create(String uid) {
            final ChattyContact contact = new ChattyContact(uid, ChattyIMS.this);
            contactList.add(contact);
            return contact;
        }

        @Override
        public void recycle(Contact contact) {
            contactList.remove(contact);
            contact.setIms(null);
        }
    };

    /**
     * The cast relies on the factory returning an object made by this IMS's fabricator for this
     * UID.
     */
    protected ChattyContact findContact(String id) {
        return (ChattyContact) factory.get(String.format("%s@%s", id, UID_HOST), getUid());
    }

    @Override
    public Contact getUserContact() {
        return userContact;
    }

    @Override
    public Collection<? extends Contact> getContacts() {
        return contactList;
    }

    @Override
    public CharSequence getName() {
        return NAME;
    }

    @Override
    public CharSequence getLogin() {
        // Empty until restore has created a connection.
        return this.connection != null ? this.connection.getUserId() : "";
    }

    @Override
    public Collection<DataInputType> getDataTypesToRestore() {
        // These match the "id" and "password" keys that save writes and restore requires.
        return Arrays.asList(new DataInputType[] {DataInputType.ID, DataInputType.PASSWORD});
    }

    @Override
    public void loadAvatar(final AvatarLoader loader, final Contact contact) {
        // Only a logged-in IMS loads avatars, and only for its own contacts; anything else is
        // reported as an error at once.
        if (this.isLoggedIn() && contact instanceof ChattyContact) {
            final ChattyContact chattyContact = (ChattyContact) contact;
            final AsyncTask<Void, Void, Bitmap> loadImageFromHttp = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    Bitmap bitmap = null;
                    try {
                        URL url = new URL("http://api.icq.net/expressions/get?t=" + chattyContact.getId() +
                                "&f=native&type=buddyIcon");
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(is);
                    } catch (MalformedURLException ex) {
                        throw new IllegalArgumentException(ex);
                    } catch (IOException e) {
                        // ignore
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        loader.notifyAvatarLoaded(chattyContact, bitmap);
                    } else {
                        loader.notifyLoadingError(chattyContact);
                    }
                }
            };
            loadImageFromHttp.execute();
        } else {
            loader.notifyLoadingError(contact);
        }
    }

    @Override
    public Map<String, String> save() {
        Map<String, String> map = new HashMap<String, String>(2);
        map.put("id", connection.getUserId());
        map.put("password", connection.getPassword());
        return map;
    }

    @Override
    public void restore(Map<String, String> data) throws IllegalArgumentException {
        // Both keys must be present; only their presence is checked, not their values.
        if (!data.containsKey("id") || !data.containsKey("password")) {
            throw new IllegalArgumentException("No enough data to restore ChattyIMS");
        }
        String login = data.get("id");
        String password = data.get("password");
        // The account UID has the same login@UID_HOST form as contact UIDs.
        this.uid = login + "@" + UID_HOST;
        this.connection = new OscarConnection(HOST, PORT, login, password);
        this.connection.addContactListListener(new ChattyContactListListener(this));
        this.connection.addOurStatusListener(new ChattyOurStatusListener(this));
        this.connection.addXStatusListener(new ChattyXStatusListener(this));
        this.connection.addUserStatusListener(new ChattyUserStatusListener(this));
        this.connection.addMessagingListener(new ChattyMessagingListener(this));
        this.connection.addMetaInfoListener(new ChattyMetaInfoListener());

        // Created after the connection, since the user contact is given this IMS.
        this.userContact = new ChattyUserContact(this);
    }

    @Override
    public void login() {
        // Closing before connecting means a repeated login restarts the connection instead of
        // opening a second one.
        if (this.connection != null) {
            connection.close();
            connection.connect();
            this.performingAction.set(true);
        }
    }

    @Override
    public void logoff() {
        if (this.connection != null) {
            connection.close();
            // postOffline resets status and clears performingAction right away, before listeners
            // hear of the logoff.
            this.performingAction.set(true);
            postOffline();
        }
    }

    @Override
    public void setStatus(Status status) {
        // Going offline while logged in logs off, and leaving offline while logged out logs in
        // without storing the requested status; every other case changes the mode on the live
        // connection, e.g. AWAY while logged in sends mode 1 and stores the status.
        if (!performingAction.get()) {
            if (isLoggedIn() && status.getType() == Status.Type.OFFLINE) {
                logoff();
            } else if (!isLoggedIn() && status.getType() != Status.Type.OFFLINE){
                login();
            } else {
                try {
                    switch (status.getType()) {
                        case AWAY:
                            // The mode values mirror convertFromStatusModeEnum: 1 reads back as
                            // AWAY, 32 as READY_TO_TALK and 0 as ONLINE.
                            OscarInterface.changeStatus(this.connection, new StatusModeEnum(1));
                            break;
                        case READY_TO_TALK:
                            OscarInterface.changeStatus(this.connection, new StatusModeEnum(32));
                            break;
                        default:
                            OscarInterface.changeStatus(this.connection, new StatusModeEnum(0));
                    }
                    // Stored only after changeStatus returned without throwing.
                    this.status = status;
                    if (status.getExtStatusMessage() != null && status.getExtStatusMessage().length() != 0) {
                        for (ChattyContact contact : new ArrayList<ChattyContact>(contactList)) {
                            if (contact.getStatus().getType() != Status.Type.OFFLINE) {
                            }
                        }
                    }
                } catch (NullPointerException ex) {
                    // A NullPointerException while changing status is logged and treated as going
                    // offline.
                    Debug.error(ChattyIMS.class, "Error during setting status to " + status);
                    postOffline();
                }
            }
        }
    }

    @Override
    public ContactFactory.Fabricator getFabricator() {
        return this.fabricator;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public boolean isLoggedIn() {
        // All three must hold, so a status of OFFLINE means not logged in even while the
        // connection is authorized.
        return this.connection != null && this.connection.isAuthorized() &&
                this.status.getType() != Status.Type.OFFLINE;
    }

    @Override
    public void search(String s, SearchListener searchListener) {
        // Search reports an error through the listener at once, on the calling thread.
        searchListener.onError(new UnsupportedOperationException("Not supported yet"));
    }

    /**
     * A sent message is also passed to listeners so they see outgoing messages; on
     * ConvertStringException the trace is printed and nothing is dispatched.
     */
    public void sendMessage(String id, Message message) {
        try {
            OscarInterface.sendBasicMessage(connection, id, message.getMessageText());
            dispatchMessage(message);
        } catch (ConvertStringException e) {
            e.printStackTrace();
        }
    }

    /**
     * An incoming text becomes a Message from the contact to the user contact.
     */
    protected void dispatchIncomingMessage(Contact contact, String message) {
        final Message msg = new Message(message, contact, getUserContact());
        dispatchMessage(msg);
    }

    private void dispatchMessage(final Message message) {
        // Posted through the handler so listeners run on its thread, not on the connection's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final Listener listener : ChattyIMS.this.getListeners()) {
                    listener.onNewMessage(message);
                }
            }
        });
    }

    protected Status getStatus () {
        return status;
    }

    /**
     * The listeners run later on the handler's thread, but status and performingAction change at
     * once, so by then isLoggedIn is already false.
     */
    protected void postOffline() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (final Listener listener : ChattyIMS.this.getListeners()) {
                    listener.onLogoff(ChattyIMS.this);
                }
            }
        });
        status = new Status(Status.Type.OFFLINE);
        this.performingAction.set(false);
    }

    /**
     * Example: mode 0x00010020 keeps 0x0020, which is 32, giving READY_TO_TALK; any value not
     * listed maps to OFFLINE.
     */
    protected static Status.Type convertFromStatusModeEnum(StatusModeEnum statusModeEnum) {
        final Status.Type type;
        // Only the low word, where the status flags are, is compared.
        switch (statusModeEnum.getMode() & 0xffff) {
            case 0:
                type = Status.Type.ONLINE;
                break;
            case 1:
            case 2:
            case 4:
            case 16:
            case 256:
                type = Status.Type.AWAY;
                break;
            case 32:
                type = Status.Type.READY_TO_TALK;
                break;
            default:
                type = Status.Type.OFFLINE;
        }
        return type;
    }

    /**
     * Returns XStatusModeEnum(0) whatever type is given.
     */
    protected static XStatusModeEnum convertFromStatusType(Status.Type type) {
        return new XStatusModeEnum(0);
    }

}
