/*
 * Keeps contact groups in two maps, one by name and one by id, which putGroup updates together.
 * loadFromCursor fills them from the groups table and records the largest id seen.
 * getGroup(String) creates a missing group under the next id after that, so lookups by name never
 * return null.
 */
package com.cylatra.service.contacts;

import android.database.Cursor;
import android.util.SparseArray;

import java.util.Collection;
import java.util.Hashtable;

import org.jetbrains.annotations.Nullable;

public class GroupFactoryImpl implements GroupFactory
{
    private Hashtable<String, GroupInfo> groupsByName =
        new Hashtable<String, GroupInfo>();

    private SparseArray<GroupInfo> groupsById =
        new SparseArray<GroupInfo>();

    /**
     * Starts at -1, so with nothing loaded the first created group gets id 0; after loading ids 2
     * and 5, the next new group gets 6.
     */
    private int maxExistingId = -1;


    @Override
    synchronized public void loadFromCursor(Cursor cursor)
    {
        // An empty cursor leaves both maps and maxExistingId unchanged.
        if(!cursor.moveToFirst())
            return;

        int idIndex = cursor.getColumnIndexOrThrow(PeopleContentProvider.GroupColumns._ID);
        int nameIndex = cursor.getColumnIndexOrThrow(PeopleContentProvider.GroupColumns.NAME);
        do
        {
            GroupInfo groupInfo =
                new GroupInfo(cursor.getInt(idIndex), cursor.getString(nameIndex));
            putGroup(groupInfo);
            maxExistingId = Math.max(maxExistingId, groupInfo.id);
        }
        while(cursor.moveToNext());
    }

    @Override
    public boolean isGroupExists(String groupName)
    {
        return groupsByName.containsKey(groupName);
    }

    @Override
    public @Nullable GroupInfo getGroup(int id)
    {
        // Returns null for an id that was neither loaded nor created.
        return groupsById.get(id);
    }

    @Override
    public Collection<GroupInfo> getGroups()
    {
        // Hashtable.values() is a view backed by the map, so groups created later also appear in
        // it.
        return groupsByName.values();
    }

    @Override
    synchronized public GroupInfo getGroup(String name)
    {
        GroupInfo groupInfo = groupsByName.get(name);
        if(groupInfo == null)
        {
            // Creation and storing happen under one lock, so two callers asking for the same new
            // name get the same group.
            groupInfo = createNewGroup(name);
            putGroup(groupInfo);
        }
        return groupInfo;
    }

    private void putGroup(GroupInfo groupInfo)
    {
        groupsByName.put(groupInfo.getName(), groupInfo);
        groupsById.put(groupInfo.getId(), groupInfo);
    }

    synchronized private GroupInfo createNewGroup(String name)
    {
        int groupId = ++maxExistingId;
        return new GroupInfo(groupId, name);
    }
}
