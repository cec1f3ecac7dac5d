/*
 * Inserts a new contact row built from a ContactInfo through the content resolver, then continues
 * with DbTask's run.
 */
package com.cylatra.service.task;

import android.content.ContentValues;
import android.content.Context;

import com.cylatra.service.contacts.ContactInfo;

public class InsertContactTask extends DbTask {
    private ContactInfo info;

    public InsertContactTask(Context context, ContactInfo info) {
        super(context);
        this.info = info;
    }

    @Override
    public void run() {
        // The capacity matches the six columns below; the avatar fetch time and display-name level
        // are stored alongside the identity fields.
        ContentValues values = new ContentValues(6);

        values.put("token", info.getToken());
        values.put("contact_id", info.getId());
        values.put("ims_id", info.getImsId());
        values.put("avatar_fetch_time", info.getAvatarFetchTime());
        values.put("display_name", info.getDisplayName());
        values.put("dslp_name_level", info.getDisplayNameLevel());

        getResolver().insert(getContactUri(), values);

        super.run();
    }
}
