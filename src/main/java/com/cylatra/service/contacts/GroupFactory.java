/*
 * Declares a store of contact groups that is filled from a database cursor and looked up by id or
 * by name.
 */
package com.cylatra.service.contacts;

import android.database.Cursor;

import java.util.Collection;

public interface GroupFactory
{
    public void             loadFromCursor(Cursor cursor);

    public GroupInfo        getGroup(int id);
    public boolean          isGroupExists(String groupName);
    public GroupInfo        getGroup(String groupName);
    public Collection<GroupInfo> getGroups();
}
