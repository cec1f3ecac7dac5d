/*
 * Keeps message state in memory and mirrors it to the message content provider. On construction it
 * reads every stored row to find the highest id, keeping only incoming unread messages, indexed by
 * id and grouped per chat into an unread set. New messages take the next id, are encrypted and
 * queued as insert tasks on the executor; each state change queues an update task and is reported
 * to listeners. The public mutators post their work to the GUI-thread handler, so the maps,
 * counters and callbacks change there one step at a time. getMessages submits its query to the
 * same executor the writes use and blocks for the result.
 */
package com.cylatra.service.messages;

import android.database.Cursor;
import android.util.SparseArray;

import com.cylatra.service.ComponentExecutionContext;
import com.cylatra.service.TornadoComponent;
import com.cylatra.service.task.DbTask;
import com.cylatra.service.task.InsertMessageTask;
import com.cylatra.service.task.UpdateMessageInfoTask;
import com.cylatra.util.Debug;
import com.cylatra.util.EventDispatcher;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Keeps the messages of this session and the unread ones stored before it in memory, and mirrors
 * them to the message content provider with their text encrypted by the context's encryptor.
 * All changes run on the GUI thread; the writes run on the executor.
 */
public class MessageDataProviderImpl extends TornadoComponent implements MessageDataProvider {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * readMessage reads by index in this order (0 _id, 1 contact_id, 2 content, 3 time, 4 read, 5
     * sent, 6 incoming), so the two must change together.
     */
    private static final String[] COLUMNS = new String[]{"_id", "contact_id", "content", "time", "read", "sent", "incoming"};

    private final EventDispatcher<Listener> dispatcher = new EventDispatcher<Listener>();
    /**
     * Holds the unread messages loaded at start plus every message made in this session;
     * setMessageSent and setMessageRead look ids up only here, so any other id is ignored.
     */
    private final SparseArray<MessageInfo> messages = new SparseArray<MessageInfo>();
    /**
     * This same object is handed to listeners, so they see its later changes; unreadCount is the
     * total kept alongside it by addUnread and setMessageRead.
     */
    private final SparseArray<List<MessageInfo>> unreadByChatId = new SparseArray<List<MessageInfo>>();
    private int unreadCount = 0;
    /**
     * newMessage pre-increments this, so with stored ids 1 to 5 the next message gets 6 and new
     * ids stay above every stored one.
     */
    private int maxExistingMessageId = 0;

    public MessageDataProviderImpl(ComponentExecutionContext executionContext) {
        super(executionContext);
        // Loading runs synchronously in the constructor, before any listener can be added.
        loadMessages();
    }

    private void loadMessages() {
        Cursor cursor = getExecutionContext().getContext().getContentResolver().query(MessageContentProvider.CONTENT_URI,
                COLUMNS, null, null, "_id asc");
        while (cursor.moveToNext()) {
            MessageInfo info = readMessage(cursor);
            maxExistingMessageId = Math.max(maxExistingMessageId, info.id);
            // Other rows are only counted for the id maximum and are fetched later through
            // getMessages.
            if (info.incoming && !info.read) {
                messages.put(info.id, info);
                addUnread(info);
            }
        }
        cursor.close();
    }

    private MessageInfo readMessage(Cursor cursor) {
        // A StoredMessage leaves text null and decrypts textEncrypted each time getText is called.
        MessageInfo info = new StoredMessage();
        info.id = cursor.getInt(0);
        info.contactId = cursor.getInt(1);
        info.textEncrypted = cursor.getBlob(2);
        info.time = cursor.getLong(3);
        // Flags are stored as integers; any nonzero value reads as true.
        info.read = cursor.getInt(4) != 0;
        info.sent = cursor.getInt(5) != 0;
        info.incoming = cursor.getInt(6) != 0;
        return info;
    }

    /**
     * The query runs on the executor after the writes queued before it.
     */
    @Override
    public List<MessageInfo> getMessages(final int chatId, final int beforeId, final int count) {
        try {
            return getExecutionContext().getExecutor().submit(new Callable<List<MessageInfo>>() {
                @Override
                public List<MessageInfo> call() {
                    List<MessageInfo> result = new ArrayList<MessageInfo>();
                    Cursor cursor = getExecutionContext().getContext().getContentResolver().query(MessageContentProvider.CONTENT_URI,
                            COLUMNS, "contact_id = ? and _id < ?", new String[]{String.valueOf(chatId), String.valueOf(beforeId)}, "_id desc");
                    while (result.size() < count && cursor.moveToNext()) {
                        result.add(readMessage(cursor));
                    }
                    cursor.close();
                    return result;
                }
            }).get();
        } catch (Exception e) {
            // Interruption, a failed task or a query error is logged and yields an empty list.
            Debug.error(e);
            return new ArrayList<MessageInfo>();
        }
    }

    @Override
    public void addMessageListener(Listener listener) {
        dispatcher.addWeakListener(listener);
        // A late listener learns the current unread set at once, on the caller's thread; with
        // nothing unread it gets no call.
        if (unreadCount > 0) {
            listener.onIncomingUnreadMessagesSetChanged(unreadByChatId, unreadCount);
        }
    }

    @Override
    public void removeMessageListener(Listener listener) {
        dispatcher.removeListener(listener);
    }

    @Override
    public void sendMessage(final int contactId, final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                // Outgoing messages are created read, so they never enter the unread set; sent
                // stays false until setMessageSent is called with this id.
                MessageInfo info = newMessage(contactId, text, false);
                for (Listener listener : dispatcher.getListeners()) {
                    listener.onMessageSendAttempt(info);
                }
            }
        });
    }

    @Override
    public void notifyNewMessageReceived(final int contactId, final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                // Incoming messages are created unread, so addUnread adds them to their chat's
                // list and raises the count.
                MessageInfo info = newMessage(contactId, text, true);
                addUnread(info);
                dispatchUnreadSetChanged();
            }
        });
    }

    @Override
    public void setMessageSent(final int localMsgId) {
        post(new Runnable() {
            @Override
            public void run() {
                MessageInfo info = messages.get(localMsgId);
                // After the first call for an id, repeated calls do nothing: no second write and
                // no event.
                if (info != null && !info.sent) {
                    info.sent = true;
                    update(info);
                }
            }
        });
    }

    /**
     * The chat's list may already be gone from the unread set: NetService removes it when the chat
     * is selected.
     */
    @Override
    public void setMessageRead(final int messageId) {
        post(new Runnable() {
            @Override
            public void run() {
                MessageInfo info = messages.get(messageId);
                if (info != null && !info.read) {
                    info.read = true;
                    // The read check makes each message lower the count at most once.
                    unreadCount--;
                    List<MessageInfo> unread = unreadByChatId.get(info.contactId);
                    if (unread != null) {
                        unread.remove(info);
                        // Empty lists are removed, so listeners see only chats that still have
                        // unread messages.
                        if (unread.isEmpty()) {
                            unreadByChatId.remove(info.contactId);
                        }
                    }
                    update(info);
                    dispatchUnreadSetChanged();
                }
            }
        });
    }

    private MessageInfo newMessage(int contactId, String text, boolean incoming) {
        MessageInfo info = new MessageInfo();
        info.id = ++maxExistingMessageId;
        info.contactId = contactId;
        info.text = text;
        info.incoming = incoming;
        info.read = !incoming;
        // The text is encoded as UTF-8 and encrypted here on the GUI thread; the plain text also
        // stays in memory.
        info.textEncrypted = getExecutionContext().getEncryptor().encrypt(text.getBytes(UTF_8));
        info.time = System.currentTimeMillis();
        messages.put(info.id, info);
        // The message is put in the map before the insert is queued, so setMessageSent and
        // setMessageRead find it at once and their update tasks are queued after this insert.
        putTask(new InsertMessageTask(getExecutionContext().getContext(), info));
        return info;
    }

    private void addUnread(MessageInfo info) {
        List<MessageInfo> unread = unreadByChatId.get(info.contactId);
        if (unread == null) {
            unread = new ArrayList<MessageInfo>();
            unreadByChatId.put(info.contactId, unread);
        }
        unread.add(info);
        unreadCount++;
    }

    /**
     * Every state change both queues a write and tells each listener.
     */
    private void update(MessageInfo info) {
        putTask(new UpdateMessageInfoTask(getExecutionContext().getContext(), info));
        for (Listener listener : dispatcher.getListeners()) {
            listener.onMessageStateChanged(info);
        }
    }

    private void dispatchUnreadSetChanged() {
        for (Listener listener : dispatcher.getListeners()) {
            listener.onIncomingUnreadMessagesSetChanged(unreadByChatId, unreadCount);
        }
    }

    private void post(Runnable runnable) {
        // Running on the GUI handler keeps every change to the maps and counters on one thread, in
        // posting order.
        getExecutionContext().getGuiThreadHandler().post(runnable);
    }

    private void putTask(DbTask task) {
        getExecutionContext().getExecutor().submit(task);
    }

    /**
     * A message loaded from the database; its text is decrypted when it is read, so the key may
     * be given after loading.
     */
    private class StoredMessage extends MessageInfo {
        @Override
        public String getText() {
            // Decrypts on every call with the encryptor current at that moment, not the one
            // present when the row was loaded.
            return new String(getExecutionContext().getEncryptor().decrypt(textEncrypted), UTF_8);
        }
    }
}
