/*
 * Opens connections to the contacts database: each call builds a new ContactsDbHelper, opens a
 * readable or writable database, and hands it to a connection that closes it on close. Read
 * connections also get the ContactFactory so rows can be turned back into Contacts.
 */
package com.cylatra.kernel.offline;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cylatra.kernel.Contact;
import com.cylatra.kernel.ContactFactory;

public class ContactsDbInterface implements DbInterface<Contact> {

    private ContactFactory factory;

    public ContactsDbInterface(ContactFactory factory) {
        this.factory = factory;
    }

    @Override
    public DbWriteConnection<Contact> openWriteConnection(Context context) {
        // The first open of a new database runs ContactsDbHelper.onCreate, which creates the
        // table.
        final SQLiteOpenHelper helper = new ContactsDbHelper(context);
        final SQLiteDatabase db = helper.getWritableDatabase();
        return new ContactWriteDbConnection(db);
    }

    @Override
    public DbReadConnection<Contact> openReadConnection(Context context) {
        final SQLiteOpenHelper helper = new ContactsDbHelper(context);
        final SQLiteDatabase db = helper.getReadableDatabase();
        return new ContactReadDbConnection(db, this.factory);
    }
}
