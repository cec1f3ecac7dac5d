/*
 * Orders contacts by best name, passing an empty string as the getBestName argument and comparing
 * with String.compareTo, so the order is case-sensitive.
 */
package com.cylatra.kernel.sort;

import com.cylatra.kernel.Contact;

import java.util.Comparator;

public class NameComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact contact1, Contact contact2) {
        return compareByName(contact1, contact2);
    }

    private static int compareByName(Contact contact1, Contact contact2) {

        return contact1.getBestName("").compareTo(contact2.getBestName(""));
    }
}
