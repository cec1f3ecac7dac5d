package com.cylatra.uniclient.exceptions;

/**
 * A short read: the packet is not complete yet, more bytes must be read before retrying.
 */
public class NoMoreDataException extends RuntimeException {

    /**
     * It is unchecked so readers need not declare it. readPackets catches it and reverts the
     * source.
     */
    public NoMoreDataException(String message)
    {
        super(message);
    }

    public NoMoreDataException(Throwable cause)
    {
        super(cause);
    }
}
