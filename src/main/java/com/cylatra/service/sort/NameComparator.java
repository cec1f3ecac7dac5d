/*
 * Orders contacts alphabetically by display name using String.compareTo.
 */
package com.cylatra.service.sort;

import com.cylatra.service.contacts.ContactInfo;

import java.util.Comparator;

public class NameComparator implements Comparator<ContactInfo> {
    @Override
    public int compare(ContactInfo lhs, ContactInfo rhs)
    {
        // Prefixing "" turns a null name into the text "null", so compareTo never receives null.
        String str0 = "" + lhs.getDisplayName();
        String str1 = "" + rhs.getDisplayName();
        return str0.compareTo(str1);
    }
}
