/*
 * Exposes the avatar index table through a content provider under the com.cylatra.avatar_cache
 * authority, with a collection URI for all entries and an entries/<id> URI for one row keyed by
 * the _ID column. The database is opened once in onCreate and shared by every query, insert,
 * delete and update. Each change notifies observers of the URI it was given, and query registers
 * its cursor for those notifications.
 */
package com.cylatra.kernel.avatars;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class AvatarContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.cylatra.avatar_cache";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/entries");
    private SQLiteDatabase database;

    private static final UriMatcher MATCHER;
    private static final int SINGLE_ENTRY = 2;
    private static final int ALL_ENTRIES = 1;

    static {
        MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        MATCHER.addURI(AUTHORITY, "entries", ALL_ENTRIES);
        MATCHER.addURI(AUTHORITY, "entries/#", SINGLE_ENTRY);

    }

    @Override
    public boolean onCreate() {
        AvatarIndexOpenHelper helper = new AvatarIndexOpenHelper(this.getContext());
        database = helper.getWritableDatabase();
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selections, String[] selectionsValues, String sort) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(AvatarIndexOpenHelper.NAME);

        if (SINGLE_ENTRY == MATCHER.match(uri)) {
            builder.appendWhere(AvatarIndexOpenHelper._ID + " = " + uri.getLastPathSegment());
        }

        Cursor cursor = builder.query(database, projection, selections, selectionsValues, null, null, sort);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (MATCHER.match(uri)) {
            case ALL_ENTRIES:
                type = "vnd.android.cursor.dir/" + AUTHORITY;
                break;
            case SINGLE_ENTRY:
                type = "vnd.android.cursor.item/" + AUTHORITY;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return type;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long rowId = database.insert(AvatarIndexOpenHelper.NAME, "", values);
        if(rowId <= 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        Uri insertUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
        getContext().getContentResolver().notifyChange(insertUri, null);

        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int appliedRows;
        switch (MATCHER.match(uri)) {
            case ALL_ENTRIES:
                appliedRows = database.delete(AvatarIndexOpenHelper.NAME, selection, selectionArgs);
                break;
            case SINGLE_ENTRY:
                // The id from the URI is combined with any caller selection: entries/5 with
                // selection uid = ? becomes _ID = 5 AND (uid = ?), and selectionArgs still bind to
                // the caller's placeholders.
                String where = AvatarIndexOpenHelper._ID + " = " + uri.getLastPathSegment();

                if(selection != null && !"".equals(selection)) {
                    where += " AND (" + selection + ")";
                }

                appliedRows = database.delete(AvatarIndexOpenHelper.NAME, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers are notified with the URI as passed, even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return appliedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int appliedRows;
        switch (MATCHER.match(uri)) {
            case ALL_ENTRIES:
                appliedRows = database.update(AvatarIndexOpenHelper.NAME, values, selection, selectionArgs);
                break;
            case SINGLE_ENTRY:
                String where = AvatarIndexOpenHelper._ID + " = " + uri.getLastPathSegment();

                if(selection != null && !"".equals(selection)) {
                    where += " AND (" + selection + ")";
                }

                appliedRows = database.update(AvatarIndexOpenHelper.NAME, values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return appliedRows;
    }
}
