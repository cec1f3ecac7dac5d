/*
 * Overwrites an existing message row with the current fields of a MessageInfo, using the same
 * columns as an insert except the id.
 */
package com.cylatra.service.task;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.cylatra.service.messages.MessageInfo;

public class UpdateMessageInfoTask extends DbTask
{
    private MessageInfo info;

    public UpdateMessageInfoTask(Context context, MessageInfo info)
    {
        super(context);
        this.info = info;
    }

    public void run()
    {
        ContentValues contentValues = new ContentValues(6);
        contentValues.put("content", info.getTextEncrypted());
        contentValues.put("time", info.getTime());
        contentValues.put("read", info.isRead() ? 1 : 0);
        contentValues.put("sent", info.isSent() ? 1 : 0);
        contentValues.put("incoming", info.isIncoming() ? 1 : 0);
        contentValues.put("contact_id", info.getContactId());
        // The row is named by appending the id to the URI, so id 42 gives the messages URI ending
        // in /42. No selection is passed, so any row filtering rests on that URI.
        getResolver().update(ContentUris.withAppendedId(getMessagesUri(), info.getId()), contentValues, null, null);
        super.run();
    }
}
