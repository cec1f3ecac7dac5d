package com.cylatra.kernel.xmpp;

import android.os.Bundle;

import com.cylatra.kernel.SynchronizedIms;
import com.cylatra.service.enums.Status;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.service.search.SearchResult;
import com.cylatra.service.search.SearchService;

import org.jetbrains.annotations.Nullable;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.proxy.ProxyInfo;

/**
 * XMPP account. The members its subclasses use; the connection itself comes with the XMPP issue.
 */
public class JabberIMS extends SynchronizedIms implements SearchService.Support {

    private String login = "";
    private String password = "";
    private String host = "";
    private int port;

    @Override
    protected void onRestore(Bundle data) throws IllegalArgumentException {
        login = data.getString("login");
        password = data.getString("password");
        host = data.getString("host");
        port = data.getInt("port");
    }

    @Override
    public Bundle save() {
        Bundle data = new Bundle();
        data.putString("login", login);
        data.putString("password", password);
        data.putString("host", host);
        data.putInt("port", port);
        return data;
    }

    protected String getLogin() {
        return login;
    }

    protected String preprocessLogin(String login) {
        return login;
    }

    protected boolean acceptUid(String uid) {
        return true;
    }

    protected ProxyInfo getJabberProxyInfo() {
        return ProxyInfo.forNoProxy();
    }

    protected ConnectionConfiguration getNewConnectionConfig() {
        return new ConnectionConfiguration(host, port, getJabberProxyInfo());
    }

    @Override
    protected void onLogin() {
    }

    @Override
    protected void onLogoff() {
    }

    @Override
    protected void onSetStatus(Status status, String extStatus) {
    }

    @Override
    protected void onSendMessage(String uid, MessageInfo info) {
    }

    @Override
    public String getName() {
        return getLogin();
    }

    @Override
    public String getUid() {
        return preprocessLogin(getLogin());
    }

    @Override
    public boolean canSearchRightNow() {
        return false;
    }

    @Override
    public void search(String criteria, SearchService.Observer observer) {
    }

    @Override
    public void add(SearchResult result, @Nullable String groupName) {
    }
}
