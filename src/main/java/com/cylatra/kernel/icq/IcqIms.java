/*
 * Connects an account to ICQ through two clients: a login connection run by IcqAuthProtocol and a
 * main connection run by IcqBosProtocol. onLogin starts the login exchange. On success,
 * onAuthSuccess hands the cookie to the BOS protocol and connects the main client to the address
 * the login server returned, and onAuthFinished later reports the login. Account data is loaded by
 * onRestore and written by save, while search, contact adding, status and message calls go
 * straight to the BOS protocol. Avatars are fetched over HTTP by contact token, independently of
 * either connection.
 */
package com.cylatra.kernel.icq;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.cylatra.kernel.IMS;
import com.cylatra.kernel.SynchronizedIms;
import com.cylatra.kernel.avatars.AvatarManager;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.enums.ImsError;
import com.cylatra.service.enums.Status;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.service.search.SearchResult;
import com.cylatra.service.search.SearchService;
import com.cylatra.uniclient.Client;
import com.cylatra.util.Debug;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class IcqIms extends SynchronizedIms implements IcqAuthProtocol.Listener,
                                                       IcqBosProtocol.Listener,
                                                       AvatarManager.Support,
                                                       SearchService.Support {

    private final IcqAuthProtocol authProtocol;

    private final IcqBosProtocol bosProtocol;

    private final Client authClient;

    private final Client mainClient;

    private String login;

    private String password;

    /**
     * This is set only by onRestore. A null host selects the default login server.
     */
    @Nullable
    private String host;

    private int port;

    public IcqIms() {
        super();

        authProtocol = new IcqAuthProtocol(this);
        bosProtocol = new IcqBosProtocol(this);
        authClient = Client.createFor(authProtocol);
        mainClient = Client.createFor(bosProtocol);

        // Each client logs through Debug, mapping byte, info and error events to verbose, info and
        // error; other event kinds are dropped.
        for (Client client : new Client[] {authClient, mainClient}) {
            client.setLogger(new Client.Logger() {
                @Override
                public void log(int type, String event) {
                    switch (type) {
                        case Client.Logger.BYTES:
                            Debug.verbose(IcqIms.class, event);
                            break;
                        case Client.Logger.INFO:
                            Debug.info(IcqIms.class, event);
                            break;
                        case Client.Logger.ERRORS:
                            Debug.error(IcqIms.class, event);
                            break;
                    }
                }
            }, 7);
        }
    }

    @Override
    public boolean canSearchRightNow() {
        // Searching goes through the BOS session, so it is offered only while logged in.
        return isLoggedIn();
    }

    @Override
    public void search(String uin, SearchService.Observer observer) {
        bosProtocol.search(uin, observer);
    }

    @Override
    public void add(SearchResult result, @Nullable String grp) {
        bosProtocol.add(result, grp);
    }

    @Override
    public void onAuthSuccess(byte[] authCookie, String bosHost, int bosPort) {
        bosProtocol.setCookie(authCookie);
        // This callback comes from the auth connection's disconnect, so the login connection is
        // already closed when the main one opens.
        mainClient.connect(bosHost, bosPort, 0L);
    }

    @Override
    public void onAuthFailed() {
        // Every login failure is reported as a wrong password, including a reply that lacked a
        // cookie or an address.
        notifyError(ImsError.WRONG_PASSWORD);
    }

    @Override
    public boolean onFindToken(String token) {
        return isContactExist(token);
    }

    @Override
    public ContactDataProvider.Transaction onContactTransaction() {
        return openTransaction();
    }

    @Override
    public void onMessageReceived(String message, String from) {
        notifyMessageReceived(getContact(from), message);
    }

    @Override
    public void onAuthFinished() {
        notifyLogin();
    }

    @Override
    public void onDisconnected() {
        notifyLogoff();
    }

    @Override
    protected void onLogin() {
        // Uses the fields loaded by onRestore. A null host or a port of 0 makes processConnect use
        // login.icq.com:5190.
        authProtocol.processConnect(login, password, host, port);
    }

    @Override
    protected void onLogoff() {
        // Both halves are closed because logoff may arrive during login or after it; the auth call
        // does nothing if its client is already down.
        authProtocol.processDisconnect();
        bosProtocol.processDisconnect();
    }

    @Override
    protected void onSetStatus(Status newStatus, String description) {
        bosProtocol.setStatus(newStatus, description);
        // The status is reported as set as soon as the BOS call returns.
        notifyCustomStatusSet(newStatus, description);
    }

    @Override
    protected void onSendMessage(String token, MessageInfo messageInfo) {
        bosProtocol.sendMessage(getContact(token), messageInfo.getText());
        // The message is reported as sent as soon as the BOS call returns.
        notifyMessageSent(messageInfo.getId());
    }

    @Override
    protected IcqContact getContact(String token) {
        // The cast holds as long as contacts come from createContact, which builds IcqContact.
        return (IcqContact) super.getContact(token);
    }

    @Override
    protected IMS.Contact createContact(String token) {
        return new IcqContact(this, token);
    }

    @Override
    public Bundle save() {
        Bundle result = new Bundle();
        // Only login and password are saved, not host and port, so restoring from this bundle
        // gives a null host and port 0, which select the default server.
        result.putString("login", login);
        result.putString("password", password);
        return result;
    }

    @Override
    protected void onRestore(Bundle saved) throws IllegalArgumentException {
        login = saved.getString("login");
        password = saved.getString("password");
        // The login server; unset means login.icq.com:5190
        host = saved.getString("host");
        // getInt returns 0 when the key is absent.
        port = saved.getInt("port");
        // Passwords are cut to 8 characters
        if (password != null && password.length() > 8) {
            password = password.substring(0, 8);
        }

        // This check runs after truncation, and both values must be present or the restore is
        // refused.
        if (login == null || password == null) {
            throw new IllegalArgumentException("Not enough data to restore IcqIms");
        }
    }

    @Override
    public String getUid() {
        return String.format("%s@icq.com", login);
    }

    @Override
    public String getName() {
        return "ICQ " + login;
    }

    @Override
    public boolean canLoadAvatarRightNow() {
        // Avatars come from a public HTTP endpoint rather than the ICQ session, so loading does
        // not require a login.
        return true;
    }

    @Override
    public void loadAvatar(AvatarManager.Observer loader, String contactToken) {
        HttpURLConnection conn = null;
        try {
            String urlPath =
                "http://api.icq.net/expressions/get?t=" + contactToken +
                "&f=native&type=buddyIcon";
            final URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setConnectTimeout(10000);
            conn.connect();
            final InputStream is = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, and that null is passed on as
            // the loaded avatar.
            final Bitmap bitmap = BitmapFactory.decodeStream(is);
            loader.notifyAvatarLoaded(bitmap);
        } catch (MalformedURLException ex) {
            loader.notifyLoadingError();
        } catch (FileNotFoundException ex) {
            loader.notifyAvatarLoaded(null);
        } catch (IOException ex) {
            loader.notifyLoadingError();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
