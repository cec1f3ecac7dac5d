/*
 * Orders contacts by presence status, most available first, by mapping each status to a rank and
 * comparing the ranks in descending order.
 */
package com.cylatra.service.sort;

import com.cylatra.service.contacts.ContactInfo;

import java.util.Comparator;

public class StatusComparator implements Comparator<ContactInfo> {

    @Override
    public int compare(ContactInfo contactInfo0, ContactInfo contactInfo1)
    {
        int statusValue0 = getStatusValue(contactInfo0);
        int statusValue1 = getStatusValue(contactInfo1);
        // Subtracting the first rank from the second puts higher ranks first. For example,
        // READY_TO_TALK (5) against ONLINE (4) gives 4 - 5 = -1.
        return statusValue1 - statusValue0;
    }

    private static int getStatusValue(ContactInfo contactInfo)
    {
        int statusValue;
        switch (contactInfo.getStatus()) {
            case READY_TO_TALK:
                statusValue = 5;
                break;
            case ONLINE:
                statusValue = 4;
                break;
            case OFFLINE:
                statusValue = 0;
                break;
            // Any status without its own case ranks with AWAY at 3, between ONLINE and OFFLINE.
            case AWAY:
            default:
                statusValue = 3;
                break;
        }
        return statusValue;
    }
}
