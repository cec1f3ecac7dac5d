/*
 * Sorts contacts by presence, most available first, using contact2's rank minus contact1's.
 */
package com.cylatra.kernel.sort;

import com.cylatra.kernel.Contact;

import java.util.Comparator;

public class StatusComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact contact1, Contact contact2) {
        return compareByStatus(contact1, contact2);
    }

    private static int compareByStatus(Contact contact1, Contact contact2) {
        return getStatusValue(contact2) - getStatusValue(contact1);
    }

    private static int getStatusValue(Contact contact) {
        // A null contact, status or type ranks 0, the same as OFFLINE.
        if (contact == null || contact.getStatus() == null || contact.getStatus().getType() == null) {
            return 0;
        }
        switch (contact.getStatus().getType()) {
            case READY_TO_TALK:
                return 5;
            case ONLINE:
                return 4;
            case AWAY:
                return 3;
            case OFFLINE:
                return 0;
        }
        // Any other type ranks 3, level with AWAY; READY_TO_TALK against such a contact gives 3 -
        // 5 = -2, so READY_TO_TALK sorts first.
        return 3;
    }
}
