/*
 * A Jabber IMS preset to Facebook chat: restoring forces the host, search is turned off and the
 * login serves as the display name.
 */
package com.cylatra.kernel.xmpp;

import android.os.Bundle;

public class FacebookIMS extends JabberIMS {
  private static final String HOST = "chat.facebook.com";

  public static final String NAME = "Facebook";

  @Override
  public boolean canSearchRightNow() {
    return false;
  }

  @Override
  public void onRestore(final Bundle data) throws IllegalArgumentException {
    data.putString("host", HOST);
    super.onRestore(data);
  }

  @Override
  public String getName() {
    return getLogin();
  }
}
