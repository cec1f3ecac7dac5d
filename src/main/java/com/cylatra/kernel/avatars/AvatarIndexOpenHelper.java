/*
 * Creates the SQLite database that indexes cached avatars: one table with an autoincrement _ID, a
 * contact uid, the stored file name and a fetch time in milliseconds. At version 1 onUpgrade does
 * nothing, so a schema change here takes effect only on fresh installs unless the version and
 * upgrade code change with it.
 */
package com.cylatra.kernel.avatars;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AvatarIndexOpenHelper extends SQLiteOpenHelper {
    static final String DB_NAME = "avatar_cache_index";
    private static final int VERSION = 1;

    static final String NAME = "avatar_cache";
    static final String UID = "uid";
    static final String FILE_NAME = "file_name";
    static final String FETCH_TIME = "fetch_time";
    static final String _ID = "_ID";

    public AvatarIndexOpenHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + NAME + " (" +
                        _ID + " integer primary key autoincrement, " +
                        UID + " integer, " +
                        FILE_NAME + " text, " +
                        FETCH_TIME + " integer" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
