package com.cylatra.uniclient;

import org.jetbrains.annotations.Nullable;

/**
 * Client that runs its I/O on a SocketIoThread and turns that thread's state changes into listener
 * events.
 */
class SocketClient extends Client implements SocketIoThread.StateListener {

    @Nullable
    private SocketIoThread ioThread;

    protected SocketClient(Protocol protocol)
    {
        super(protocol);
    }

    @Override
    public void send(Packet packet)
    {
        // Packets sent while not connected are dropped without notice.
        if (connected() &&  ioThread != null) {
            ioThread.send(packet);
        }
    }

    @Override
    public void connect(String host, int port, long timeout)
    {
        // A new I/O thread is started only when not connected or no thread exists; an earlier
        // thread still connecting is told to close. The timeout argument is not used.
        if (!connected() || ioThread == null) {
            if (ioThread != null) {
                ioThread.interrupt();
            }
            ioThread = new SocketIoThread(this, this);
            ioThread.start(host, port);
        }
    }

    @Override
    public void disconnect()
    {
        if (connected() && ioThread != null) {
            ioThread.interrupt();
            // Dropping the reference lets a later connect make a new thread.
            ioThread = null;
        }
    }

    @Override
    public void onConnected()
    {
        dispatchConnected();
    }

    @Override
    public void onDisconnected(boolean error)
    {
        if (error) {
            dispatchDisconnectedByError();
        } else {
            dispatchDisconnected();
        }
    }
}
