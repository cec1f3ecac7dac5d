/*
 * Reads every row of the contacts table through one cursor and turns each row into a Contact
 * through the ContactFactory. The constructor runs the query and moves to the first row; if there
 * is none it closes the cursor at once, so hasNext is false from the start. readNext returns the
 * current row and advances, and close releases both the cursor and the database it was given.
 */
package com.cylatra.kernel.offline;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylatra.kernel.Contact;
import com.cylatra.kernel.ContactFactory;
import com.cylatra.util.Debug;

public class ContactReadDbConnection implements DbReadConnection<Contact> {

    /**
     * readNext reads columns by index, so this order fixes index 0 as uin, 1 as ims and 2 as
     * alias.
     */
    private static final String[] QUERY_COLUMNS = {
            ContactsDbHelper.UIN,
            ContactsDbHelper.IMS,
            ContactsDbHelper.ALIAS
    };

    private Cursor cursor;
    private ContactFactory factory;
    private SQLiteDatabase db;

    public ContactReadDbConnection(SQLiteDatabase db, ContactFactory factory) {
        this.factory = factory;

        this.db = db;
        this.cursor = this.db.query(ContactsDbHelper.NAME, QUERY_COLUMNS,
                null, null, null, null, null);
        Debug.debug(ContactReadDbConnection.class, "Connection opened");
        // With an empty table the cursor is closed and nulled here, and hasNext checks for null.
        if (!this.cursor.moveToFirst()) {
            Debug.debug(ContactReadDbConnection.class, "Connection closed");
            this.cursor.close();
            this.cursor = null;
        }
    }

    @Override
    public Contact readNext() {
        Contact contact = null;
        // Returns null once all rows have been read.
        if (hasNext()) {
            contact = constructContact(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            cursor.moveToNext();
        }
        return contact;
    }

    private Contact constructContact(String uid, String ims, String alias) {
        // The factory is given the stored uin and ims value; the stored alias then overwrites the
        // nick.
        final Contact contact = this.factory.get(uid, ims);
        contact.setNick(alias);
        Debug.debug(ContactReadDbConnection.class, "Contact " + contact.getUID() + " loaded");
        return contact;
    }

    @Override
    public boolean hasNext() {
        return cursor != null && !cursor.isAfterLast();
    }

    @Override
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
        // The database is closed here as well, so the connection owns it from construction on.
        db.close();
        Debug.debug(ContactReadDbConnection.class, "Connection closed");
    }
}
