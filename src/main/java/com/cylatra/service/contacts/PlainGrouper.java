/*
 * Puts every contact into one group named with the all string resource, reusing the same group and
 * list on each use.
 */
package com.cylatra.service.contacts;

import com.cylatra.R;
import com.cylatra.util.Lang;
import com.cylatra.views.contacts.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

class PlainGrouper extends Grouper
{
    ExpandableGroup<ContactInfo> group =
        new ExpandableGroup<ContactInfo>(0);
    List<ExpandableGroup<ContactInfo>> groups =
        new ArrayList<ExpandableGroup<ContactInfo>>(1);


    PlainGrouper()
    {
        // The list is built once, and getGroups returns this same object each time; createGroups
        // only clears and renames the group inside it.
        groups.add(group);
    }

    @Override
    public void createGroups(ContactDataProviderImpl cdp)
    {
        group.clear();
        group.setName(Lang.get(cdp.getContext(), R.string.all));
    }

    @Override
    public List<ExpandableGroup<ContactInfo>> getGroups()
    {
        return groups;
    }

    @Override
    public void put(ContactInfo contact)
    {
        group.add(contact);
    }
}
