/*
 * Sorts contacts by IMS name, ranking ICQ first, Gtalk second and everything else last, with names
 * matched case-insensitively. Subtracting contact1's rank from contact2's puts higher ranks first:
 * ICQ against Gtalk gives 3 - 4 = -1.
 */
package com.cylatra.kernel.sort;

import com.cylatra.kernel.Contact;
import com.cylatra.kernel.IMS;

import java.util.Comparator;

public class ProtocolComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact contact1, Contact contact2) {
        return compareByProtocol(contact1, contact2);
    }

    private int compareByProtocol(Contact contact1, Contact contact2) {
        return getIMSValue(contact2.getIMS()) - getIMSValue(contact1.getIMS());
    }

    private int getIMSValue(IMS ims) {
        String name = ims.getName().toString();
        return "ICQ".equalsIgnoreCase(name) ? 4 : "Gtalk".equalsIgnoreCase(name) ? 3 : 2;
    }
}
