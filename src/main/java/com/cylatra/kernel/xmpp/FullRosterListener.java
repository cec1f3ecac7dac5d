package com.cylatra.kernel.xmpp;

import org.jetbrains.annotations.NotNull;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;

/**
 * Treaditionally extending {@link org.jivesoftware.smack.RosterListener} by {@link #onRosterReady(org.jivesoftware.smack.Roster)} event
 */
interface FullRosterListener extends RosterListener {

  /**
   * Raised only when roster is ready for listeners
   * @param roster ready roster
   */
  void onRosterReady(@NotNull Roster roster);
}
