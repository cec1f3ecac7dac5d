/*
 * Defines how contacts are split into expandable groups for display, with one shared instance per
 * Grouping value returned by obtain(). Callers run createGroups first, which sets up or resets the
 * instance's groups, then put each contact, then read getGroups. The instances are static, so
 * their state carries over from one use to the next until createGroups runs again.
 */
package com.cylatra.service.contacts;

import com.cylatra.service.enums.Grouping;
import com.cylatra.views.contacts.ExpandableGroup;

import java.util.List;

abstract class Grouper
{
    private final static Grouper accountGrouper = new AccountGrouper();
    private final static Grouper statusGrouper  = new StatusGrouper();
    private final static Grouper plainGrouper   = new PlainGrouper();
    private final static Grouper namedGrouper   = new NamedGrouper();

    public static Grouper obtain(Grouping g)
    {
        Grouper grouper;

        switch(g)
        {
        case ACCOUNT:
            grouper = accountGrouper;
            break;

        case STATUS:
            grouper = statusGrouper;
            break;

        case DISABLE:
            grouper = plainGrouper;
            break;

        case NAMED:
            grouper = namedGrouper;
            break;

        default:
            // Reached only for a Grouping value that has no case above.
            throw new IllegalStateException("Should not reach here");
        }
        return grouper;
    }

    public abstract void createGroups(ContactDataProviderImpl cdp);
    public abstract void put(ContactInfo contact);
    public abstract List<ExpandableGroup<ContactInfo>> getGroups();
}
