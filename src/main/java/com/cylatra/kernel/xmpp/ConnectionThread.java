/*
 * Runs one XMPP session on its own thread: run() connects and logs in, tells the connection
 * listener, attaches the optional listeners, hands over the roster, then becomes a Looper thread
 * so other threads can post() work to it. shutdown() quits the loop, after which run() disconnects
 * and the thread ends. A listener set after run() has passed the step that reads it is not
 * applied; a connect or login failure goes to connectionClosedOnError and the thread ends without
 * a looper.
 */
package com.cylatra.kernel.xmpp;

import android.os.Handler;
import android.os.Looper;

import com.cylatra.util.Debug;
import com.cylatra.util.Factory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

class ConnectionThread extends Thread {

  private final Factory<ConnectionConfiguration> configurationFactory;
  /**
   * Non-null once run() reaches the loop stage; shutdown() and isConnected() read it from other
   * threads.
   */
  private volatile Looper looper;
  private volatile boolean stopped;
  /**
   * Created on this thread inside run(); post() drops work until it exists.
   */
  private Handler handler;
  @Nullable private volatile FullRosterListener rosterListener;
  @Nullable private volatile FullConnectionListener connectionListener;
  @Nullable private volatile ChatManagerListener chatManagerListener;
  private Connection connection;
  private final String login;
  private final String password;

  ConnectionThread(final Factory<ConnectionConfiguration> configurationFactory,
                   final String login, final String password) {
    this.configurationFactory = configurationFactory;
    this.login = login;
    this.password = password;
  }

  public void setFullRosterListener(@Nullable final FullRosterListener listener) {
    this.rosterListener = listener;
  }

  public void setFullConnectionListener(@Nullable final FullConnectionListener listener) {
    connectionListener = listener;
  }

  public void setChatManagerListener(@Nullable final ChatManagerListener listener) {
    chatManagerListener = listener;
  }

  @Override
  public void run() {
    try {
      connection = connect();
    } catch(XMPPException ex) {
      // No looper is made on this path, so isConnected() stays false and post() does nothing.
      if(connectionListener != null)
        connectionListener.connectionClosedOnError(ex);

      return;
    }

    // Fired before the listeners are attached to the connection, so this event comes first.
    fireConnectionReady();

    setupListeners(connection);

    fireRosterReady();

    // Only after the roster is handed over does this thread become a Looper thread; runnables
    // posted earlier are lost.
    Looper.prepare();

    looper = Looper.myLooper();
    handler = new Handler();
    // A shutdown that came while connecting found no looper yet.
    if(stopped)
      looper.quit();

    // Blocks until shutdown() quits the looper; work posted meanwhile runs here, on the connection
    // thread.
    Looper.loop();

    disconnect();
  }

  private void fireRosterReady() {
    Roster roster = connection.getRoster();
    if(rosterListener != null && roster != null)
      rosterListener.onRosterReady(roster);
  }

  private void fireConnectionReady() {
    if(connectionListener != null)
      connectionListener.connectionEstablished();
  }

  @NotNull
  private Connection connect() throws XMPPException {
    // A fresh configuration per connect, with compression, roster loading at login, reconnection
    // and presence sending turned on.
    final ConnectionConfiguration config = configurationFactory.create();
    config.setCompressionEnabled(true);
    config.setRosterLoadedAtLogin(true);
    config.setReconnectionAllowed(true);
    config.setSendPresence(true);
    config.setTruststoreType("");
    config.setTruststorePath("/system/etc/security/cacerts.bks");

    // Stored in the field before connecting, so getConnection() can return it while connect and
    // login are under way.
    connection = new XMPPConnection(config);

    connection.connect();
    // The third argument is the XMPP resource name for this session.
    connection.login(login, password, "Tornado IM");
    return connection;
  }

  private void disconnect() {
    try {
      connection.disconnect();
    } catch(Throwable ex) {
      Debug.error(ex);

      if(connectionListener != null)
        connectionListener.connectionClosed();
    }
  }

  private void setupListeners(@NotNull final Connection connection) {
    if(connectionListener != null)
      connection.addConnectionListener(connectionListener);

    final ChatManager chatManager = connection.getChatManager();
    if(chatManager != null && chatManagerListener != null)
      chatManager.addChatListener(chatManagerListener);

    final Roster roster = connection.getRoster();
    if(roster != null && rosterListener != null)
      roster.addRosterListener(rosterListener);
  }

  /**
   * Stop the thread and break the connection
   */
  public void shutdown() {
    // stopped is set before looper is read, while run() stores looper before reading stopped; with
    // both volatile, at least one side sees the other and the loop is quit.
    stopped = true;
    if(looper != null)
      looper.quit();
  }

  /**
   * Post the logic to handler
   *
   * @param runnable logic
   */
  public void post(Runnable runnable) {
    if(handler != null)
      handler.post(runnable);
  }

  public Connection getConnection() {
    return connection;
  }

  public boolean isConnected() {
    // True only after run() has reached the loop stage and the Smack connection reports itself
    // connected.
    return this.looper != null && connection != null && connection.isConnected();
  }
}
