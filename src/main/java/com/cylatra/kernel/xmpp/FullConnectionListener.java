package com.cylatra.kernel.xmpp;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Treaditionally extending {@link org.jivesoftware.smack.ConnectionListener} by {@link #connectionEstablished()} event
 */
interface FullConnectionListener extends ConnectionListener {
  /**
   * Raised only when connection is ready for listeners
   */
  void connectionEstablished();
}
