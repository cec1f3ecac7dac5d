/*
 * Compares contacts by the unread messages held in the application-wide MessagePool, which is
 * fetched from Application.instance() on every call. Pairs of Metacontacts and all other pairs use
 * opposite orders. Metacontacts with unread messages come first, with larger counts earlier. In
 * other pairs, contacts with unread messages come after, with smaller counts earlier.
 */
package com.cylatra.kernel.sort;

import com.cylatra.app.Application;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.MessagePool;
import com.cylatra.kernel.Metacontact;

import java.util.Comparator;

public class UnreadMessagesComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact contact1, Contact contact2) {
        MessagePool messagePool = Application.instance().getMessagePool();
        int result = 0;
        // This branch applies only when both are Metacontacts; a mixed pair falls through to the
        // plain-Contact rules below.
        if (contact1 instanceof Metacontact && contact2 instanceof Metacontact) {
            Metacontact con1 = (Metacontact) contact1;
            Metacontact con2 = (Metacontact) contact2;

            boolean contact1HasUnread = messagePool.hasUnreadMessages(con1);
            boolean contact2HasUnread = messagePool.hasUnreadMessages(con2);

            if (contact1HasUnread && !contact2HasUnread) {
                result = -1;
            } else if (!contact1HasUnread && contact2HasUnread) {
                result = 1;
            } else if (!contact1HasUnread && !contact2HasUnread) {
                result = 0;
            } else {
                // When both have unread messages, 2 for con1 and 5 for con2 give 5 - 2 = 3, so
                // con2 sorts earlier.
                result = messagePool.getUnreadMessages(con2).size() - messagePool.getUnreadMessages(con1).size();
            }
        } else {
            boolean contact1HasUnread = messagePool.hasUnreadMessages(contact1);
            boolean contact2HasUnread = messagePool.hasUnreadMessages(contact2);

            if (contact1HasUnread && !contact2HasUnread) {
                result = 1;
            } else if (!contact1HasUnread && contact2HasUnread) {
                result = -1;
            } else if (!contact1HasUnread && !contact2HasUnread) {
                result = 0;
            } else {
                // The opposite order applies here: 2 unread for contact1 and 5 for contact2 give
                // -3, so contact1 sorts earlier.
                result = messagePool.getUnreadMessages(contact1).size() - messagePool.getUnreadMessages(contact2).size();
            }
        }
        return result;
    }
}
