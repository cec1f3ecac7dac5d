/*
 * Orders contacts by ascending getImsId value, so contacts with equal values sort next to each
 * other.
 */
package com.cylatra.service.sort;

import com.cylatra.service.contacts.ContactInfo;

import java.util.Comparator;

public class ProtocolComparator implements Comparator<ContactInfo> {

    @Override
    public int compare(ContactInfo contactInfo0, ContactInfo contactInfo1)
    {
        return contactInfo0.getImsId() - contactInfo1.getImsId();
    }
}
