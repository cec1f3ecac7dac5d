/*
 * Base for a network client bound to one Protocol. It tracks connection state, reports connects
 * and disconnects to an optional Listener, fires registered periodical events into the protocol,
 * and filters log output by a bit mask. Subclasses report state changes through the dispatch
 * methods. checkPeriodicalEvents must be called repeatedly for events to fire. createFor builds a
 * SocketClient and wires the protocol to it.
 */
package com.cylatra.uniclient;

import android.os.Handler;
import android.os.Message;

import com.cylatra.auth.MD5;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

public abstract class Client {

    @Nullable
    private Listener listener;
    /**
     * The Handler is created with the constructing thread's Looper, so listener callbacks run on
     * the thread that built the client, not the caller's thread.
     */
    private final Handler eventsHandler = new EventsHandler();
    private volatile boolean connected = false;
    private final Protocol protocol;
    @Nullable
    private Logger logger;
    /**
     * Holds bits from Logger: BYTES 0x01, INFO 0x02, ERRORS 0x04. For example, 0x06 logs info and
     * errors but not bytes.
     */
    private int logMask;
    private final ArrayList<PeriodicalEvent> events = new ArrayList<>();

    protected Client(Protocol protocol)
    {
        this.protocol = protocol;
    }

    public void setLogger(Logger logger, int logMask)
    {
        this.logger = logger;
        this.logMask = logMask;
    }

    public void log(String message)
    {
        if (logger != null && (logMask & Logger.INFO) != 0) {
            logger.log(Logger.INFO, message);
        }
    }

    public void log(Throwable throwable)
    {
        if (logger != null && (logMask & Logger.ERRORS) != 0) {
            logger.log(Logger.ERRORS, throwable.getMessage());
            throwable.printStackTrace();
        }
    }

    public void log(byte[] bytes)
    {
        if (logger != null && (logMask & Logger.BYTES) != 0) {
            logger.log(Logger.BYTES, MD5.getHexString(bytes));
        }
    }

    public static Client createFor(Protocol protocol)
    {
        final Client client = new SocketClient(protocol);
        // The protocol gets its back reference first. A protocol that also implements Listener
        // becomes the listener.
        protocol.setClient(client);
        if (protocol instanceof Listener) {
            client.setListener((Listener)protocol);
        }
        return client;
    }

    public void setListener(@Nullable Listener listener)
    {
        this.listener = listener;
    }

    public void setPeriodicalEvent(int id, long delay)
    {
        // Any event with the same id is removed first, so each id has at most one schedule.
        synchronized (events) {
            for (Iterator<PeriodicalEvent> iter = events.iterator(); iter.hasNext(); ) {
                final PeriodicalEvent event = iter.next();
                if (event.id == id) {
                    iter.remove();
                }
            }
            // nextTimeToFire starts at 0, so a new event fires on the next check.
            events.add(new PeriodicalEvent(id, delay));
        }
    }

    protected void checkPeriodicalEvents()
    {
        final long now = System.currentTimeMillis();
        if (protocol != null) {
            synchronized (events) {
                for (Iterator<PeriodicalEvent> iter = events.iterator(); iter.hasNext(); ) {
                    final PeriodicalEvent event = iter.next();
                    if (event.nextTimeToFire <= now) {
                        protocol.onPeriodical(event.id);
                        // The next firing is measured from this check. For example, delay 5000
                        // checked at 12000 next fires at or after 17000.
                        event.nextTimeToFire = event.delay + now;
                    }
                }
            }
        }
    }

    public synchronized boolean connected()
    {
        return connected;
    }

    private synchronized void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    protected void dispatchConnected()
    {
        // The state is updated before the message is posted, so connected() already agrees when
        // the listener runs.
        setConnected(true);
        // Without a listener nothing is posted, though the state still changes.
        if (listener != null) {
            eventsHandler.obtainMessage(EventsHandler.CONNECTED).sendToTarget();
        }
    }

    protected void dispatchDisconnected()
    {
        setConnected(false);
        if (listener != null) {
            // The Boolean in obj tells the handler whether the disconnect came from an error.
            eventsHandler.obtainMessage(EventsHandler.DISCONNECTED, EventsHandler.NORMALLY).sendToTarget();
        }
    }

    protected void dispatchDisconnectedByError()
    {
        setConnected(false);
        if (listener != null) {
            eventsHandler.obtainMessage(EventsHandler.DISCONNECTED, EventsHandler.BY_ERROR).sendToTarget();
        }
    }

    public Protocol getProtocol()
    {
        return protocol;
    }

    public abstract void send(Packet packet);

    public abstract void connect(String host, int port, long timeout);

    public abstract void disconnect();

    public interface Listener {
        void onConnected(Client client);
        void onDisconnected(Client client, boolean byError);
    }

    public interface Logger {
        public static final int INFO = 0x02;
        public static final int BYTES = 0x01;
        public static final int ERRORS = 0x04;
        void log(int type, String message);
    }

    /**
     * One scheduled callback, whose id is passed to Protocol.onPeriodical every delay
     * milliseconds.
     */
    private class PeriodicalEvent {
        public final int id;
        public final long delay;
        public long nextTimeToFire;

        private PeriodicalEvent(int id, long delay)
        {
            this.id = id;
            this.delay = delay;
        }
    }

    private class EventsHandler extends Handler {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 1;
        public static final boolean BY_ERROR = true;
        public static final boolean NORMALLY = false;

        @Override
        public void handleMessage(Message message)
        {
            super.handleMessage(message);
            switch (message.what) {
                case DISCONNECTED:
                    if (listener != null) {
                        // obj holds the boxed BY_ERROR or NORMALLY value put there by the dispatch
                        // methods.
                        listener.onDisconnected(Client.this, (Boolean)message.obj);
                    }
                    break;
                case CONNECTED:
                    if (listener != null) {
                        listener.onConnected(Client.this);
                    }
                    break;
            }
        }
    }

}
