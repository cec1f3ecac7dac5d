/*
 * Stands in for a MessageDataProvider that may be set, replaced or removed. Each call is forwarded
 * while one is wrapped. Otherwise the mutators do nothing and getMessages returns an empty list.
 * It registers itself as a listener on the wrapped provider and re-posts each event to its own
 * listeners through doInUiThread. It also caches the last unread set and count, so a listener
 * added later is told of them at once.
 */
package com.cylatra.service.messages;

import android.os.Looper;
import android.util.SparseArray;

import com.cylatra.service.Wrapper;

import java.util.Collections;
import java.util.List;

/**
 * Delegates to the wrapped provider while one is set and drops calls otherwise; relays the wrapped
 * provider's events to its own listeners on the UI thread.
 */
public class MessageDataProviderWrapper extends Wrapper<MessageDataProvider, MessageDataProvider.Listener> implements MessageDataProvider, MessageDataProvider.Listener {

    /**
     * Null until the first unread event; read only when unreadCount is above zero, and both are
     * set in the same runnable.
     */
    private SparseArray<List<MessageInfo>> unreadByChatId;
    private int unreadCount = 0;

    public MessageDataProviderWrapper(Looper mainLooper) {
        super(mainLooper);
    }

    /**
     * Like the wrapped provider, it tells a new listener of the unread messages there are.
     */
    @Override
    public void addMessageListener(Listener listener) {
        addListener(listener);
        // The call is made directly on the caller's thread with the cached values.
        if (unreadCount > 0) {
            listener.onIncomingUnreadMessagesSetChanged(unreadByChatId, unreadCount);
        }
    }

    @Override
    public void removeMessageListener(Listener listener) {
        removeListener(listener);
    }

    @Override
    public void sendMessage(int contactId, String text) {
        if (isWrapping()) {
            getWrapped().sendMessage(contactId, text);
        }
    }

    @Override
    public void notifyNewMessageReceived(int contactId, String text) {
        if (isWrapping()) {
            getWrapped().notifyNewMessageReceived(contactId, text);
        }
    }

    @Override
    public void setMessageSent(int localMsgId) {
        if (isWrapping()) {
            getWrapped().setMessageSent(localMsgId);
        }
    }

    @Override
    public void setMessageRead(int messageId) {
        if (isWrapping()) {
            getWrapped().setMessageRead(messageId);
        }
    }

    @Override
    public List<MessageInfo> getMessages(int chatId, int beforeId, int count) {
        if (isWrapping()) {
            return getWrapped().getMessages(chatId, beforeId, count);
        }
        // Collections.emptyList is immutable, so callers must not add to the result.
        return Collections.emptyList();
    }

    @Override
    public void wrap(MessageDataProvider itemToWrap) {
        // Unregisters from the old provider first, so its events stop reaching these listeners;
        // wrap(null) leaves nothing wrapped.
        if (isWrapping()) {
            getWrapped().removeMessageListener(this);
        }
        super.wrap(itemToWrap);
        if (itemToWrap != null) {
            // A provider that reports its unread set on registration, as MessageDataProviderImpl
            // does, fills the cache during this call.
            itemToWrap.addMessageListener(this);
        }
    }

    @Override
    public void onIncomingUnreadMessagesSetChanged(final SparseArray<List<MessageInfo>> unreadByChatId, final int totalCount) {
        doInUiThread(new Runnable() {
            @Override
            public void run() {
                // Cache and relay happen in the same runnable, so the cached values match what
                // listeners were last told.
                MessageDataProviderWrapper.this.unreadByChatId = unreadByChatId;
                unreadCount = totalCount;
                for (Listener l : getListeners()) {
                    l.onIncomingUnreadMessagesSetChanged(unreadByChatId, totalCount);
                }
            }
        });
    }

    @Override
    public void onMessageStateChanged(final MessageInfo mi) {
        doInUiThread(new Runnable() {
            @Override
            public void run() {
                for (Listener l : getListeners()) {
                    l.onMessageStateChanged(mi);
                }
            }
        });
    }

    @Override
    public void onMessageSendAttempt(final MessageInfo mi) {
        doInUiThread(new Runnable() {
            @Override
            public void run() {
                for (Listener l : getListeners()) {
                    l.onMessageSendAttempt(mi);
                }
            }
        });
    }
}
