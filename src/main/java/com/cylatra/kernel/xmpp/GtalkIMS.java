/*
 * Adapts JabberIMS to Google Talk: a fixed host and port under the gmail.com service name, bare
 * logins get that domain appended, and the account's own uid is filtered out.
 */
package com.cylatra.kernel.xmpp;

import android.os.Bundle;

import org.jivesoftware.smack.ConnectionConfiguration;

/**
 * Contains logic for Google Talk (GTalk) XMPP based service
 */
public class GtalkIMS extends JabberIMS {
  private static final int PORT = 5222;
  private static final String HOST = "talk.google.com";
  private static final String SERVICE_NAME = "gmail.com";

  /**
   * @see com.cylatra.kernel.xmpp.JabberIMS#getNewConnectionConfig()
   */
  @Override
  protected ConnectionConfiguration getNewConnectionConfig() {
    return new ConnectionConfiguration(HOST, PORT, SERVICE_NAME, getJabberProxyInfo());
  }

  /**
   * @see com.cylatra.kernel.xmpp.JabberIMS#canSearchRightNow()
   */
  @Override
  public boolean canSearchRightNow() {
    return false;
  }

  /**
   * @see com.cylatra.kernel.xmpp.JabberIMS#getName()
   */
  @Override
  public String getName() {
    return getLogin();
  }

  /**
   * @see com.cylatra.kernel.xmpp.JabberIMS#preprocessLogin(String)
   */
  @Override
  protected String preprocessLogin(String login) {
    return login + "@" + SERVICE_NAME;
  }

  @Override
  protected boolean acceptUid(final String uid) {
    // Rejects only the uid equal, ignoring case, to the account's own full address.
    return !uid.equalsIgnoreCase(getLogin() + "@" + SERVICE_NAME);
  }

  @Override
  public void onRestore(final Bundle data) throws IllegalArgumentException {
    // Written into the bundle before super.onRestore reads it, so the saved host and port are
    // replaced by these.
    data.putString("host", HOST);
    data.putInt("port", PORT);

    super.onRestore(data);
  }
}
