/*
 * Creates the SQLite database and its single contacts table on first open. The table has a text
 * uin primary key plus text ims and alias columns; NAME serves both as the database name and as
 * the table name.
 */
package com.cylatra.kernel.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ContactsDbHelper extends SQLiteOpenHelper {

    static final String NAME = "contacts";
    static final String UIN = "uin";
    static final String IMS = "ims";
    static final String ALIAS = "alias";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the schema unchanged.
     */
    private static final int CURRENT_VERSION = 1;

    public ContactsDbHelper(Context context) {
        super(context, NAME, null, CURRENT_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uin as primary key allows one row per UID.
        db.execSQL("create table " + NAME + "( " + UIN + " text primary key, " +
                IMS + " text, " + ALIAS + " text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
