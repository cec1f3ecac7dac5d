/*
 * A checked exception, unlike the IMSException family, so callers must declare or handle it; it
 * carries only a message and an optional cause.
 */
package com.cylatra.kernel.errors;

public class IMSNotLoadedException extends Exception {

    public IMSNotLoadedException(String detailMessage) {
        super(detailMessage);
    }

    public IMSNotLoadedException(String message, Throwable cause) {
        super(message, cause);
    }
}
