/*
 * Serves three SQLite tables (contacts, metainfo and groups) through content URIs under AUTHORITY.
 * Each URI is matched to a code that picks the table as an index into TABLE_NAMES_MAP. The code
 * also marks a request for one contact's rows, where the numeric last path segment filters on the
 * contact_id column. query, insert, delete and update all use database handles opened once in
 * onCreate. Each write calls notifyChange on the request URI, which reaches cursors that query
 * registered for that URI.
 */
package com.cylatra.service.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public class PeopleContentProvider
    extends ContentProvider
{
    public static final String AUTHORITY = "com.cylatra.people_content";
    public static final Uri CONTENT_URI_CONTACTS =
        Uri.parse("content://" + AUTHORITY + "/contacts");
    public static final Uri CONTENT_URI_METAINFO =
        Uri.parse("content://" + AUTHORITY + "/metainfo");
    public static final Uri CONTENT_URI_GROUPS =
        Uri.parse("content://" + AUTHORITY + "/groups");

    /**
     * Each code is the index of its table in TABLE_NAMES_MAP, so the two must stay in the same
     * order; for example, SINGLE_METAINFO, 3, picks Tables.METAINFO.
     */
    private static final int ALL_CONTACTS   = 0;
    private static final int SINGLE_CONTACT = 1;
    private static final int ALL_METAINFO   = 2;
    private static final int SINGLE_METAINFO= 3;
    private static final int ALL_GROUPS     = 4;
    private static final String[] TABLE_NAMES_MAP = {
        Tables.CONTACTS,
        Tables.CONTACTS,
        Tables.METAINFO,
        Tables.METAINFO,
        Tables.GROUPS
    };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Projection naming all eight columns the contacts table is created with.
     */
    public static final String[] FULL_CONTACT_INFO = new String[] {
        ContactColumns._ID,
        ContactColumns.TOKEN,
        ContactColumns.CONTACT_ID,
        ContactColumns.IMS_ID,
        ContactColumns.DISPLAY_NAME,
        ContactColumns.DISPLAY_NAME_LEVEL,
        ContactColumns.AVATAR_FETCH_TIME,
        ContactColumns.GROUP_ID
    };

    private SQLiteDatabase readableDatabase;
    private SQLiteDatabase writableDatabase;

    static
    {
        MATCHER.addURI(AUTHORITY, Tables.CONTACTS, ALL_CONTACTS);
        // The # wildcard matches only a numeric segment, so contacts/42 is SINGLE_CONTACT, while a
        // non-numeric segment matches nothing.
        MATCHER.addURI(AUTHORITY, Tables.CONTACTS + "/#", SINGLE_CONTACT);
        MATCHER.addURI(AUTHORITY, Tables.METAINFO, ALL_METAINFO);
        MATCHER.addURI(AUTHORITY, Tables.METAINFO + "/#", SINGLE_METAINFO);
        // Groups have only a whole-table pattern, so one group cannot be addressed by its id in
        // the URI.
        MATCHER.addURI(AUTHORITY, Tables.GROUPS, ALL_GROUPS);
    }


    @Override
    public boolean onCreate()
    {
        SQLiteOpenHelper openHelper =
            new PeopleDatabaseOpenHelper(getContext());
        // Both handles come from one helper, which creates or upgrades the database on first open;
        // returning true reports the provider as loaded.
        writableDatabase = openHelper.getWritableDatabase();
        readableDatabase = openHelper.getReadableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        synchronized(MATCHER)
        {
            switch(MATCHER.match(uri))
            {
            case SINGLE_CONTACT:
            case SINGLE_METAINFO:
                // The MIME type is the prefix, a slash and AUTHORITY as its subtype.
                return "vnd.android.cursor.item/" + AUTHORITY;

            case ALL_CONTACTS:
            case ALL_METAINFO:
            case ALL_GROUPS:
                return "vnd.android.cursor.dir/" + AUTHORITY;

            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = MATCHER.match(uri);
        switch(match)
        {
        case SINGLE_CONTACT:
            // For contacts/42 the segment 42 is added to the WHERE clause as an escaped literal;
            // SQLiteQueryBuilder ANDs it with any selection the caller passes.
            builder.appendWhere(ContactColumns.CONTACT_ID + " = ");
            builder.appendWhereEscapeString(uri.getLastPathSegment());
            break;

        case SINGLE_METAINFO:
            // Metainfo rows are matched by the contact they belong to, so one URI can return
            // several rows.
            builder.appendWhere(MetainfoColumns.CONTACT_ID + " = ");
            builder.appendWhereEscapeString(uri.getLastPathSegment());
            break;
        }
        builder.setTables(TABLE_NAMES_MAP[match]);

        // An optional limit query parameter, such as ?limit=20, becomes SQLite's LIMIT; without it
        // getQueryParameter gives null and all matching rows are returned.
        String limit = uri.getQueryParameter("limit");
        Cursor ret = builder.query(readableDatabase, projection, selection,
            selectionArgs, null, null, sortOrder, limit);
        // Registers the cursor for change notifications on the request URI, the same URI that the
        // write methods notify.
        ret.setNotificationUri(this.getContext().getContentResolver(), uri);
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        int match = MATCHER.match(uri);
        // Returns the request URI rather than one naming the new row.
        writableDatabase.insert(TABLE_NAMES_MAP[match], "" , values);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs)
    {
        int match = MATCHER.match(uri);
        switch(match)
        {
        case SINGLE_CONTACT:
            where = ContactColumns.CONTACT_ID + " = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
            break;

        case SINGLE_METAINFO:
            where = MetainfoColumns.CONTACT_ID + " = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
            break;
        }
        // Returns the number of rows removed; a null where removes every row in the table.
        int ret =
            writableDatabase.delete(TABLE_NAMES_MAP[match],
                where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;

    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs)
    {
        int match = MATCHER.match(uri);
        switch(match)
        {
        case SINGLE_CONTACT:
            where = ContactColumns.CONTACT_ID + " = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
            break;

        case SINGLE_METAINFO:
            where = MetainfoColumns.CONTACT_ID + " = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
            break;
        }
        int ret =
            writableDatabase.update(TABLE_NAMES_MAP[match],
                values, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;

    }


    /**
     * Table names, which also serve as the path segments in MATCHER's patterns.
     */
    private interface Tables
    {
        String CONTACTS = "contacts";
        String METAINFO = "metainfo";
        String GROUPS   = "groups";
    }

    public interface ContactColumns
        extends BaseColumns
    {
        public static final String TOKEN = "token";
        public static final String CONTACT_ID = "contact_id";
        public static final String IMS_ID = "ims_id";
        public static final String DISPLAY_NAME = "display_name";
        public static final String DISPLAY_NAME_LEVEL = "dslp_name_level";
        public static final String AVATAR_FETCH_TIME = "avatar_fetch_time";
        public static final String GROUP_ID = "group_id";
    }

    public interface MetainfoColumns
        extends BaseColumns
    {
        public static final String CONTACT_ID = "contact_id";
        public static final String TYPE = "type";
        public static final String VALUE = "value";
    }

    public interface GroupColumns
        extends BaseColumns
    {
        public static final String NAME = "name";
    }

    private class PeopleDatabaseOpenHelper
        extends SQLiteOpenHelper
    {
        /**
         * Raising this number makes the helper run onUpgrade on an existing database.
         */
        public static final int VERSION = 3;

        public PeopleDatabaseOpenHelper(Context context)
        {
            super(context, "people", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("create table " + Tables.CONTACTS + " (" +
                    ContactColumns._ID + " integer primary key autoincrement, " +
                    ContactColumns.CONTACT_ID + " integer, "                +
                    ContactColumns.GROUP_ID + " integer, "                +
                    ContactColumns.IMS_ID + " integer, "                    +
                    ContactColumns.DISPLAY_NAME + " text, "                 +
                    ContactColumns.DISPLAY_NAME_LEVEL + " integer, "   +
                    ContactColumns.TOKEN + " text, "                        +
                    ContactColumns.AVATAR_FETCH_TIME + " integer"           +
                    ")");
            db.execSQL("create table " + Tables.METAINFO + " (" +
                    MetainfoColumns._ID + " integer primary key autoincrement, " +
                    MetainfoColumns.CONTACT_ID + " integer, " +
                    MetainfoColumns.TYPE + " integer, " +
                    MetainfoColumns.VALUE + " text" +
                    ")");
            // Groups use a plain integer primary key without autoincrement, unlike the other two
            // tables.
            db.execSQL("create table " + Tables.GROUPS + " (" +
                    GroupColumns._ID + " integer primary key, " +
                    GroupColumns.NAME + " text" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion)
        {
            // Every upgrade, whatever the old version, drops all three tables and rebuilds them
            // empty, so stored contacts, metainfo and groups are lost.
            db.execSQL("drop table if exists " + Tables.CONTACTS);
            db.execSQL("drop table if exists " + Tables.METAINFO);
            db.execSQL("drop table if exists " + Tables.GROUPS);
            onCreate(db);
        }
    }
}
