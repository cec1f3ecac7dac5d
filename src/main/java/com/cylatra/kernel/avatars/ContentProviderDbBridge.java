/*
 * Implements the avatar manager's storage on top of AvatarContentProvider and AvatarCache. Each
 * contact id has one index row holding its next fetch time and the name of its PNG file, or an
 * empty name when no avatar was found. Reads query that row by uid; saves replace it in one batch
 * and then write the bitmap file.
 */
package com.cylatra.kernel.avatars;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;

import com.cylatra.util.Debug;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * @see AvatarContentProvider
 * @see AvatarIndexOpenHelper
 */
public class ContentProviderDbBridge implements AvatarManager.DbBridge {
    private static final String[] CHECK_PROJECTION = new String[] { AvatarIndexOpenHelper.FETCH_TIME };
    private static final String CHECK_WHERE = AvatarIndexOpenHelper.UID + " = ?";

    private final AvatarCache cache;

    public ContentProviderDbBridge(AvatarCache cache) {
        this.cache = cache;
    }

    @Override
    public long getLastSavedTime(Context context, int id) throws AvatarManager.NoEntryFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        // Filters on the uid column, not _ID; if several rows matched, only the first is read.
        Cursor cursor = contentResolver.query(AvatarContentProvider.CONTENT_URI, CHECK_PROJECTION, CHECK_WHERE, new String[] { String.valueOf(id) }, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new AvatarManager.NoEntryFoundException(String.valueOf(id));
            }

            int timeIndex = cursor.getColumnIndexOrThrow(AvatarIndexOpenHelper.FETCH_TIME);
            return cursor.getLong(timeIndex);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void saveFetchResults(Context context, int id, @Nullable Bitmap bitmap, long fetchTime) {
        Debug.info(ContentProviderDbBridge.class, "Saving contact to db: " + id);
        ContentResolver resolver = context.getContentResolver();

        String newFilename;
        if (null == bitmap) {
            newFilename = "";
        } else {
            newFilename = AvatarCache.generateFilename(id);
        }

        Uri uri = AvatarContentProvider.CONTENT_URI;
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Deleting every row for the uid before inserting keeps one row per contact, since the
        // table puts no unique constraint on uid.
        operations.add(ContentProviderOperation.newDelete(uri).withSelection(CHECK_WHERE, new String[] { String.valueOf(id) }).build());
        operations.add(ContentProviderOperation.newInsert(uri)
                .withValue(AvatarIndexOpenHelper.UID, id)
                .withValue(AvatarIndexOpenHelper.FETCH_TIME, fetchTime)
                .withValue(AvatarIndexOpenHelper.FILE_NAME, newFilename).build());

        // Failures of the batch are only logged; the bitmap file below is still written.
        try {
            resolver.applyBatch(AvatarContentProvider.AUTHORITY, operations);
        } catch (RemoteException e) {
            Debug.error(e);
        } catch (OperationApplicationException e) {
            Debug.error(e);
        }

        if (null != bitmap) {
            // The file name comes from generateFilename and matches the name just stored in the
            // index, for example 42.png for id 42.
            cache.saveBitmap(context, bitmap, newFilename);
        }
    }
}
