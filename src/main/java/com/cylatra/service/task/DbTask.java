/*
 * Base for Runnable jobs that write to the app's contacts, metainfo and messages content providers
 * through a Context's ContentResolver. Subclasses do their work in run and then call super.run,
 * which drops the Context.
 */
package com.cylatra.service.task;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.cylatra.service.contacts.PeopleContentProvider;
import com.cylatra.service.messages.MessageContentProvider;

public abstract class DbTask implements Runnable {

    private Context context;

    protected DbTask(Context context)
    {
        this.context = context;
    }

    protected final ContentResolver getResolver()
    {
        return context.getContentResolver();
    }

    protected final Uri getContactUri()
    {
        return PeopleContentProvider.CONTENT_URI_CONTACTS;
    }

    protected final Uri getMetainfoUri()
    {
        return PeopleContentProvider.CONTENT_URI_METAINFO;
    }

    protected final Uri getMessagesUri()
    {
        return MessageContentProvider.CONTENT_URI;
    }

    public void run()
    {
        // This must come after the subclass's database work, since getResolver needs the Context.
        context = null;
    }
}
