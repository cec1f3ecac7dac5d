/*
 * A Jabber IMS for Vkontakte: restoring writes the HOST constant into the bundle before the parent
 * reads it, search is off and the login is the display name.
 */
package com.cylatra.kernel.xmpp;

import android.os.Bundle;

public class VkontakteIMS extends JabberIMS {
  private static final String HOST = "";
  public static final String NAME = "Vkontakte";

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
