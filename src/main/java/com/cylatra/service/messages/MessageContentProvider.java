/*
 * Serves one SQLite table through two kinds of URI: the collection path and a path ending in a
 * numeric row id. A static UriMatcher maps each URI to a code. query, update and delete narrow to
 * a single row by _id when the per-row code matches. insert, update and delete notify the resolver
 * on the URI they were given, so cursors registered by query learn of changes. The database is
 * opened writable once in onCreate and shared by every later call.
 */
package com.cylatra.service.messages;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Content provider over the local "messages" database: "messages" for every row and "messages/#"
 * for one row selected by _id, the message id that MessageDataProviderImpl assigns.
 */
public class MessageContentProvider extends ContentProvider
{
    /**
     * CONTENT_URI and both matcher patterns are built from this string, so changing it changes
     * every URI the provider answers.
     */
    public static final String AUTHORITY = "com.cylatra.message_content";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/messages");

    private static final String TABLE = "messages";
    private static final int ALL_MESSAGES = 0;
    private static final int SINGLE_MESSAGE = 1;
    /**
     * NO_MATCH is the code for a URI matching neither pattern: query then reads the whole table,
     * delete and update use the caller's where unchanged, and getType throws.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        MATCHER.addURI(AUTHORITY, TABLE, ALL_MESSAGES);
        // "#" matches only a numeric segment, so "messages/12" yields SINGLE_MESSAGE while
        // "messages/abc" yields NO_MATCH.
        MATCHER.addURI(AUTHORITY, TABLE + "/#", SINGLE_MESSAGE);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate()
    {
        // ContentProvider.onCreate runs before any other call, so the field is set before query,
        // insert, delete or update use it; the first open also runs the helper's onCreate, which
        // creates the table.
        database = new MessagesDatabaseOpenHelper(getContext()).getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        switch(MATCHER.match(uri))
        {
        case SINGLE_MESSAGE:
            // The item type is for a per-row URI and the dir type is for the collection.
            return "vnd.android.cursor.item/" + AUTHORITY;
        case ALL_MESSAGES:
            return "vnd.android.cursor.dir/" + AUTHORITY;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        // The id is appended as an escaped string literal, so "messages/7" restricts to _id = '7';
        // the builder combines a caller's selection with it using AND.
        if(MATCHER.match(uri) == SINGLE_MESSAGE)
        {
            builder.appendWhere("_id = ");
            builder.appendWhereEscapeString(uri.getLastPathSegment());
        }
        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor under the request URI, so the notifyChange calls in the write
        // methods reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Values are inserted as given and the result is not checked; the request URI itself is
        // returned rather than one naming the new row.
        database.insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs)
    {
        // For "messages/7" the caller's where and args are replaced by "_id = ?" with {"7"}, so a
        // caller's own selection is dropped, not combined.
        if(MATCHER.match(uri) == SINGLE_MESSAGE)
        {
            where = "_id = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        // SQLiteDatabase.delete with a null where removes every row; the count of deleted rows is
        // returned.
        int ret = database.delete(TABLE, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs)
    {
        if(MATCHER.match(uri) == SINGLE_MESSAGE)
        {
            where = "_id = ?";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        int ret = database.update(TABLE, values, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    /**
     * The columns are those that InsertMessageTask and UpdateMessageInfoTask write; content holds
     * the encrypted text.
     */
    private static class MessagesDatabaseOpenHelper extends SQLiteOpenHelper
    {
        MessagesDatabaseOpenHelper(Context context)
        {
            super(context, "messages", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Runs only when the database file is first created; "integer primary key" makes _id
            // the SQLite rowid alias, so the ids given on insert are stored as the row ids, and
            // read, sent and incoming hold 0 or 1.
            db.execSQL("create table " + TABLE + " (" +
                    "_id integer primary key, " +
                    "content blob, " +
                    "time integer, " +
                    "read integer, " +
                    "sent integer, " +
                    "incoming integer, " +
                    "contact_id integer" +
                    ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }
}
