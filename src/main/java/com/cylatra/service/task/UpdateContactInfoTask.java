/*
 * Rewrites the changeable fields of the contact row addressed by its id, then continues with
 * DbTask's run.
 */
package com.cylatra.service.task;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.cylatra.service.contacts.ContactInfo;

public class UpdateContactInfoTask extends DbTask {
    private ContactInfo info;

    public UpdateContactInfoTask(Context context, ContactInfo info) {
        super(context);
        this.info = info;
    }

    @Override
    public void run() {
        // Only these three columns change; token, contact_id and ims_id stay as they were
        // inserted.
        ContentValues values = new ContentValues(3);

        values.put("display_name", info.getDisplayName());
        values.put("avatar_fetch_time", info.getAvatarFetchTime());
        values.put("dslp_name_level", info.getDisplayNameLevel());

        getResolver().update (
            ContentUris.withAppendedId(getContactUri(), info.getId()
        ), values, null, null);

        super.run();
    }}
