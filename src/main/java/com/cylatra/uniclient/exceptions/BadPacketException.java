package com.cylatra.uniclient.exceptions;

/**
 * A corrupt stream: the connection cannot go on.
 */
public class BadPacketException extends RuntimeException {

    /**
     * The exception is unchecked, so it ends SocketIoThread.run through its catch and closes the
     * connection.
     */
    public BadPacketException(String message)
    {
        super(message);
    }
}
