/*
 * Holds one contact's display data in protected fields, which code in this package reads and sets
 * directly; other callers use the getters, and clone() copies it field by field.
 */
package com.cylatra.service.contacts;

import com.cylatra.service.enums.Metainfo;
import com.cylatra.service.enums.Status;

public final class ContactInfo implements Cloneable
{
    protected int           id                 = 0;
    protected int           imsId              = 0;
    /**
     * Starts at the last Metainfo ordinal; with thirteen Metainfo values this is 12.
     */
    protected int           displayNameLevel   = Metainfo.values().length - 1;
    protected Status        status             = Status.OFFLINE;
    protected String        xStatus            = "";
    protected String        displayName        = "";
    protected String        token              = "";
    /**
     * Null unless set; NamedGrouper puts a contact with a null group into its default group.
     */
    protected GroupInfo     groupInfo;
    protected long          avatarFetchTime    = 0;


    public ContactInfo() {}


    public GroupInfo getGroupInfo()
    {
        return groupInfo;
    }

    public int getId()
    {
        return id;
    }

    public int getImsId()
    {
        return imsId;
    }

    public Status getStatus()
    {
        return status;
    }

    public String getExtStatus()
    {
        return xStatus;
    }

    public String getDisplayName()
    {
        // A null name is replaced by an empty string and stored back, so this getter never returns
        // null.
        if(displayName == null)
            displayName = "";

        return displayName;
    }

    public String getToken()
    {
        return token;
    }

    public int getDisplayNameLevel()
    {
        return displayNameLevel;
    }

    public long getAvatarFetchTime()
    {
        return avatarFetchTime;
    }

    @Override
    public ContactInfo clone()
    {
        ContactInfo clone;
        try
        {
            // super.clone() already copies every field, including groupInfo and avatarFetchTime,
            // by reference; the assignments below copy the same values again.
            clone = (ContactInfo)super.clone();
            clone.id                = id;
            clone.status            = status;
            clone.displayName       = displayName;
            clone.xStatus           = xStatus;
            clone.imsId             = imsId;
            clone.token             = token;
            clone.displayNameLevel  = displayNameLevel;
        }
        catch(CloneNotSupportedException e)
        {
            // If cloning is refused, the caller gets this same instance back instead of a copy.
            clone = this;
        }
        return clone;
    }
}
