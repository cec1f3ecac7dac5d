/*
 * An unchecked IMSException subtype that adds no state and passes the IMS and message to its
 * parent unchanged.
 */
package com.cylatra.kernel.errors;

import com.cylatra.kernel.IMS;

public class CouldNotAutorizateException extends IMSException {

    public CouldNotAutorizateException(IMS ims, String msg) {
        super(ims, msg);
    }
}
