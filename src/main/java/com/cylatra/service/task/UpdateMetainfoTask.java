/*
 * Stores one metainfo value for a contact, updating the existing row for that contact and type or
 * inserting one when none exists.
 */
package com.cylatra.service.task;

import android.content.ContentValues;
import android.content.Context;

import com.cylatra.service.enums.Metainfo;

public class UpdateMetainfoTask extends DbTask {
    private int id;
    private String value;
    private Metainfo type;

    public UpdateMetainfoTask(Context context, int id, Metainfo type, String value) {
        super(context);
        this.value = value;
        this.type = type;
        this.id = id;
    }

    @Override
    public void run() {
        ContentValues values = new ContentValues(3);

        values.put("value", value);
        // The type is stored by enum ordinal, so reordering the Metainfo constants changes what
        // rows already stored mean.
        values.put("type", type.ordinal());

        int updated = getResolver().update(
            getMetainfoUri(), values,
            "contact_id = ? and type = ?",
            new String[] {
                String.valueOf(id),
                String.valueOf(type.ordinal())
            }
        );

        // Zero rows updated means none matched, so the same values plus contact_id are inserted as
        // a new row.
        if (updated <= 0) {
            values.put("contact_id", String.valueOf(id));
            getResolver().insert(getMetainfoUri(), values);
        }

        super.run();
    }
}
