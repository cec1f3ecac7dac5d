/*
 * Splits contacts into one group per Status value, named with each status's nameId text and kept
 * in ordinal order.
 */
package com.cylatra.service.contacts;

import com.cylatra.service.enums.Status;
import com.cylatra.util.Lang;
import com.cylatra.views.contacts.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

class StatusGrouper extends Grouper
{
    List<ExpandableGroup<ContactInfo>> groups;


    StatusGrouper()
    {}

    @Override
    public void createGroups(ContactDataProviderImpl cdp)
    {
        Status[] allStatuses = Status.values();
        // A new list on each call, so a list returned by an earlier getGroups keeps its old
        // contacts; every status gets a group even if no contact has it.
        groups =
            new ArrayList<ExpandableGroup<ContactInfo>>(allStatuses.length);
        for(Status status: allStatuses)
        {
            ExpandableGroup<ContactInfo> group =
                new ExpandableGroup<ContactInfo>(status.ordinal());
            group.setName(Lang.get(cdp.getContext(), status.nameId));
            groups.add(group);
        }
    }

    @Override
    public List<ExpandableGroup<ContactInfo>> getGroups()
    {
        return groups;
    }

    @Override
    public void put(ContactInfo contact)
    {
        // Groups were added in Status.values() order, so a status's ordinal is also its index in
        // this list; a contact whose status is OFFLINE goes to the group at OFFLINE's ordinal.
        groups.get(contact.status.ordinal()).add(contact);
    }
}
