/*
 * An IMSException subtype that callers can catch by type. Both constructors pass the IMS, the
 * message and an optional cause straight to the parent.
 */
package com.cylatra.kernel.errors;

import com.cylatra.kernel.IMS;

public class FailedToConnectException extends IMSException {
    public FailedToConnectException(IMS ims, String message, Throwable cause) {
        super(ims, message, cause);
    }

    public FailedToConnectException(IMS ims, String message) {
        super(ims, message);
    }
}
