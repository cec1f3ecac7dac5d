/*
 * Runs AvatarContentProvider through the app's ContentResolver: update and delete on one entry's
 * URI must touch only that entry even when the selection also matches another, and getType must
 * return the cursor directory and item MIME types under the provider's authority.
 */
package com.cylatra.kernel.avatars;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AvatarContentProviderTest {
    private static final String UID_1_OR_2 = AvatarIndexOpenHelper.UID + " = ? OR " + AvatarIndexOpenHelper.UID + " = ?";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Inserts a row for uid with an empty file name and returns the new entry's URI.
     */
    private Uri insert(int uid) {
        ContentValues values = new ContentValues();
        values.put(AvatarIndexOpenHelper.UID, uid);
        values.put(AvatarIndexOpenHelper.FILE_NAME, "");
        return resolver.insert(AvatarContentProvider.CONTENT_URI, values);
    }

    private int count(String selection) {
        // Counts matching rows over the whole table and closes the cursor.
        Cursor cursor = resolver.query(AvatarContentProvider.CONTENT_URI, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void oneEntrysUriWithAnOrSelectionTouchesOnlyThatEntry() {
        Uri first = insert(1);
        insert(2);
        insert(3);
        ContentValues values = new ContentValues();
        values.put(AvatarIndexOpenHelper.FILE_NAME, "1.png");
        // The first entry's URI plus a selection matching uids 1 and 2 must update one row,
        // leaving exactly one "1.png".
        assertEquals(1, resolver.update(first, values, UID_1_OR_2, new String[] { "1", "2" }));
        assertEquals(1, count(AvatarIndexOpenHelper.FILE_NAME + " = '1.png'"));
        assertEquals(1, resolver.delete(first, UID_1_OR_2, new String[] { "1", "2" }));
        // Three inserted minus the one deleted leaves two.
        assertEquals(2, count(null));
    }

    @Test
    public void typesAreMimeTypes() {
        assertEquals("vnd.android.cursor.dir/" + AvatarContentProvider.AUTHORITY, resolver.getType(AvatarContentProvider.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/" + AvatarContentProvider.AUTHORITY, resolver.getType(Uri.withAppendedPath(AvatarContentProvider.CONTENT_URI, "1")));
    }
}
