/*
 * Inserts one MessageInfo as a new row through the messages content provider, copying its id,
 * encrypted text, time, three flags and contact id into the matching columns.
 */
package com.cylatra.service.task;

import android.content.ContentValues;
import android.content.Context;

import com.cylatra.service.messages.MessageInfo;

public class InsertMessageTask extends DbTask {

    private MessageInfo messageInfo;

    public InsertMessageTask(Context context, MessageInfo messageInfo)
    {
        super(context);
        this.messageInfo = messageInfo;
    }

    public void run()
    {
        ContentValues contentValues = new ContentValues(6);
        contentValues.put("_id", messageInfo.getId());
        contentValues.put("content", messageInfo.getTextEncrypted());
        contentValues.put("time", messageInfo.getTime());
        // The flags are stored as integers, 1 for true and 0 for false.
        contentValues.put("read", messageInfo.isRead() ? 1 : 0);
        contentValues.put("sent", messageInfo.isSent() ? 1 : 0);
        contentValues.put("incoming", messageInfo.isIncoming() ? 1 : 0);
        contentValues.put("contact_id", messageInfo.getContactId());
        getResolver().insert(getMessagesUri(), contentValues);
        // Runs last because the base run drops the Context that getResolver uses.
        super.run();
    }
}
