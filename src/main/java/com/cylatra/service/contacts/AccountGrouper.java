/*
 * Groups contacts by IMS account. createGroups builds one named group per ImsInfo the provider
 * reports, and keeps the groups both in order and indexed by IMS id. put then files each contact
 * into the group for its imsId. Both fields start null, so createGroups must run before put or
 * getGroups.
 */
package com.cylatra.service.contacts;

import android.util.SparseArray;

import com.cylatra.service.ims.ImsInfo;
import com.cylatra.views.contacts.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

class AccountGrouper extends Grouper
{
    List<ExpandableGroup<ContactInfo>> groups;
    SparseArray<ExpandableGroup<ContactInfo>> groupsByImsId;

    @Override
    public void createGroups(ContactDataProviderImpl contactDataProvider)
    {
        List<ImsInfo> infos = contactDataProvider.getImsDataProvider().enumImsInfo();
        groupsByImsId = new SparseArray<ExpandableGroup<ContactInfo>>(infos.size());
        groups = new ArrayList<ExpandableGroup<ContactInfo>>(infos.size());
        for(ImsInfo imsInfo: infos)
        {
            ExpandableGroup<ContactInfo> group = new ExpandableGroup<ContactInfo>(imsInfo.getId());
            group.setName(imsInfo.getDisplayName());
            groups.add(group);
            groupsByImsId.put(imsInfo.getId(), group);
        }
    }

    @Override
    public List<ExpandableGroup<ContactInfo>> getGroups()
    {
        return groups;
    }

    @Override
    public void put(ContactInfo contactInfo)
    {
        ExpandableGroup<ContactInfo> group = groupsByImsId.get(contactInfo.imsId);
        // A contact whose imsId matches no known account is dropped and appears in no group.
        if(group != null)
        {
            group.add(contactInfo);
        }
    }
}
