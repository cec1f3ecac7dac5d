/*
 * Sorts contacts into groups named after their GroupInfo, creating each named group when its first
 * contact arrives. Contacts without a group go into one default group. createGroups must run
 * before put or getGroups, because it creates the map and reads the two default-group names from
 * the provider's context resources.
 */
package com.cylatra.service.contacts;

import com.cylatra.R;
import com.cylatra.views.contacts.ExpandableGroup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class NamedGrouper extends Grouper
{
    private ExpandableGroup<ContactInfo>                    defaultGroup;
    private String                                          withoutGroup;
    private String                                          allOthers;
    private Hashtable<String, ExpandableGroup<ContactInfo>> namedGroups;


    NamedGrouper()
    {}


    @Override
    public void createGroups(ContactDataProviderImpl cdp)
    {
        defaultGroup = new ExpandableGroup<ContactInfo>(0);
        withoutGroup =
            cdp.getContext().getResources().getString(R.string.withoutGroup);
        allOthers =
            cdp.getContext().getResources().getString(R.string.allOthers);
        namedGroups = new Hashtable<String, ExpandableGroup<ContactInfo>>();
    }

    @Override
    public List<ExpandableGroup<ContactInfo>> getGroups()
    {
        ArrayList<ExpandableGroup<ContactInfo>> groups =
            new ArrayList<ExpandableGroup<ContactInfo>>
                (namedGroups.size() + 1);

        groups.addAll(namedGroups.values());
        // An empty default group is left out. Otherwise it is named withoutGroup when there are no
        // named groups and allOthers when there are, and it goes after the named groups, whose
        // order follows the Hashtable and is not fixed.
        if(!defaultGroup.isEmpty())
        {
            if(groups.isEmpty())
                defaultGroup.setName(withoutGroup);
            else
                defaultGroup.setName(allOthers);
            groups.add(defaultGroup);
        }
        return groups;
    }

    @Override
    public void put(ContactInfo contact)
    {
        GroupInfo groupInfo = contact.getGroupInfo();
        if(groupInfo == null)
        {
            defaultGroup.add(contact);
            return;
        }

        String groupName = groupInfo.getName();
        ExpandableGroup<ContactInfo> group = namedGroups.get(groupName);
        if(group == null)
        {
            // Adding one keeps this value apart from the 0 given to defaultGroup; for example, a
            // GroupInfo with id 0 gets 1.
            group = new ExpandableGroup<ContactInfo>(groupInfo.getId() + 1);
            group.setName(groupName);
            namedGroups.put(groupName, group);
        }
        group.add(contact);
    }
}
