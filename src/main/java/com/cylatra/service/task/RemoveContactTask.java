/*
 * Deletes a single contact row, then continues with DbTask's run.
 */
package com.cylatra.service.task;

import android.content.ContentUris;
import android.content.Context;

public class RemoveContactTask extends DbTask {
    private int id;

    public RemoveContactTask(Context context, int id) {
        super(context);
        this.id = id;
    }

    @Override
    public void run() {
        // The id is appended to the contact URI, so the URI alone picks the row and no selection
        // is passed.
        getResolver().delete(ContentUris.withAppendedId(getContactUri(), id), null, null);

        super.run();
    }
}
