/*
 * A plain IMS.Contact subtype that IcqIms creates and casts its contacts to.
 */
package com.cylatra.kernel.icq;

import com.cylatra.kernel.IMS;

public class IcqContact extends IMS.Contact {

    public IcqContact(IMS ims, String token) {
        super(ims, token);
    }
}
