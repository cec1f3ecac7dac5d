/*
 * Writes single contacts to and deletes them from the contacts table on a database it owns until
 * close. insert stores the contact's UID, its IMS's uid and its nick, and remove deletes by uin.
 * Each call catches SQLiteException and logs it, so one failed write does not stop the caller from
 * going on to the next.
 */
package com.cylatra.kernel.offline;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.cylatra.kernel.Contact;
import com.cylatra.util.Debug;

public class ContactWriteDbConnection implements DbWriteConnection<Contact> {

    public SQLiteDatabase db;

    public ContactWriteDbConnection(SQLiteDatabase db) {
        this.db = db;
        Debug.debug(ContactWriteDbConnection.class, "Connection opened");
    }

    @Override
    public void remove(Contact contact) {
        try {
            // Deletes by primary key; if no row has this uin, nothing is deleted.
            this.db.delete(ContactsDbHelper.NAME, ContactsDbHelper.UIN + " = ?",
                    new String[]{contact.getUID()});
            Debug.debug(ContactWriteDbConnection.class, "Contact " + contact.getUID() + " removed");
        } catch (SQLiteException ex) {
            Debug.error(ex);
        }
    }

    @Override
    public void insert(Contact contact) {
        // getIMS must not return null here, or reading its uid throws before the try block.
        final ContentValues values = new ContentValues(3);
        values.put(ContactsDbHelper.UIN, contact.getUID());
        values.put(ContactsDbHelper.IMS, contact.getIMS().getUid());
        values.put(ContactsDbHelper.ALIAS, contact.getNick());
        try {
            this.db.insert(ContactsDbHelper.NAME, null, values);
            Debug.debug(ContactWriteDbConnection.class, "Contact " + contact.getUID() + " inserted");
        } catch (SQLiteException ex) {
            Debug.error(ex);
        }
    }

    @Override
    public void close() {
        this.db.close();
        Debug.debug(ContactWriteDbConnection.class, "Connection closed");
    }
}
