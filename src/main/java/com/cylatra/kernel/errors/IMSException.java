/*
 * An unchecked exception base that remembers which IMS raised it. The two shorter constructors
 * delegate to the three-argument one, which stores the IMS.
 */
package com.cylatra.kernel.errors;

import com.cylatra.kernel.IMS;

import org.jetbrains.annotations.Nullable;

public class IMSException extends RuntimeException {

    private IMS ims;

    public IMSException(IMS ims, String message) {
        this(ims, message, null);
    }

    public IMSException(IMS ims, Throwable cause) {
        // An empty message is used instead of null when only a cause is given.
        this(ims, "", cause);
    }

    public IMSException(IMS ims, String message, @Nullable Throwable cause) {
        super(message, cause);
        this.ims = ims;
    }

    public IMS getIms() {
        return ims;
    }
}
