/*
 * An IMSException subtype with a single constructor that takes the IMS and a message and adds no
 * state.
 */
package com.cylatra.kernel.errors;

import com.cylatra.kernel.IMS;

public class FailedToSendMessageException extends IMSException {
    public FailedToSendMessageException(IMS ims, String message) {
        super(ims, message);
    }
}
