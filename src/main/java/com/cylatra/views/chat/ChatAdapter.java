/*
 * Backs the chat list with an in-memory list of chat events: live events are appended at the
 * bottom, and older messages are paged in from the provider each time the list is scrolled to its
 * first row. On reaching the top, a background task reads up to fifteen messages below the oldest
 * id read so far and turns the non-empty ones into history events. Back on the UI thread, the task
 * prepends the events not shown yet, using an id set it shares with the live path. An atomic flag
 * keeps a second load from starting while one runs, and an optional listener is told when loading
 * starts and ends.
 */
package com.cylatra.views.chat;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.cylatra.kernel.ChatEvent;
import com.cylatra.kernel.ConverterPool;
import com.cylatra.service.messages.MessageDataProvider;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.util.Debug;
import com.cylatra.views.chat.bubbles.Bubble;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class ChatAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * Batch size for one history read; a full batch is taken to mean older messages may remain.
     */
    private static final int LOAD_NUMBER = 15;

    public static interface HistoryLoadingListener {
        public void onLoadingStart();
        public void onLoadingEnd();
    }

    private MessageDataProvider provider;
    private int chatId;
    /**
     * History is read below this message id, which is the oldest one read so far.
     */
    private int historyBeforeId = Integer.MAX_VALUE;
    /**
     * Set after each batch from its size; it starts true so the first scroll to the top reads.
     */
    private boolean moreInHistory = true;
    /**
     * Ids of every message marked shown by either the live path or the history path, so the same
     * message never gets two bubbles.
     */
    private Set<Integer> shownIds = new HashSet<Integer>();
    private ChatView listView;
    private LinkedList<ChatEvent> bubbles = new LinkedList<ChatEvent>();
    @NotNull
    private ConverterPool<String, Spanned> pool;
    private HistoryLoadingListener historyLoadingListener;
    /**
     * Set in onPreExecute and cleared only after the batch is applied, so scroll callbacks in
     * between start no other task.
     */
    private AtomicBoolean loadingMore = new AtomicBoolean(false);
    /**
     * Running count of history events; zero means the next batch is the first one, which scrolls
     * to the bottom instead of holding position.
     */
    private int loadedEventsFromHistory = 0;

    public ChatAdapter(Context context, int chatId, MessageDataProvider provider, ChatView listView, ConverterPool<String, Spanned> pool) {
        this.provider = provider;
        this.chatId = chatId;
        this.listView = listView;
        this.pool = pool;
        // ChatView overrides setOnScrollListener to store the listener and forward its own scroll
        // callbacks to it, so this adapter still sees every scroll.
        listView.setOnScrollListener(this);
    }

    public void setHistoryLoadingListener(HistoryLoadingListener historyLoadingListener) {
        this.historyLoadingListener = historyLoadingListener;
    }

    public boolean hasMoreInHistory() {
        return moreInHistory;
    }

    /**
     * Returns false when the message is shown already, live or from the history.
     */
    public boolean markShown(MessageInfo message) {
        return shownIds.add(message.getId());
    }

    /**
     * Older events go in front, so a history batch, newest first, ends up ordered from oldest at the
     * top down to the events that were already shown.
     */
    public void addChatEventToTop(ChatEvent chatEvent) {
        if (bubbles.isEmpty()) {
            bubbles.add(chatEvent);
        }
        else {
            bubbles.add(0, chatEvent);
        }
    }

    public void addChatEventToBottom(ChatEvent chatEvent) {
        bubbles.add(chatEvent);
        notifyDataSetChanged();

        fullScrollBottom();
    }

    private void fullScrollBottom() {
        if (listView.getVisibility()==View.VISIBLE) {
            // Positions count the list's header rows: with one header and 10 bubbles, position 10
            // is the last bubble. Nothing scrolls while the list is hidden.
            listView.setSelectionFromTop(bubbles.size() - 1 + listView.getHeaderViewsCount(), 0);
        }
    }

    @Override
    public int getCount() {
        return bubbles.size();
    }

    @Override
    public ChatEvent getItem(int i) {
        // Returns null past the end rather than throwing; getView turns that null into an
        // exception.
        return bubbles.size()<=i ? null : bubbles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // View types are the events' ids, so each id must stay below this count.
        return ChatEvent.getIDsCount();
    }

    @Override
    public int getItemViewType(int position) {
        ChatEvent event = getItem(position);
        return event.getID();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final ChatEvent event = getItem(i);
        if (event == null) {
            throw new IllegalStateException("Empty event");
        }

        final Bubble bubble;

        // The list recycles by getItemViewType, so a reused view came from an event with the same
        // id; setEvent then rebinds it.
        if (convertView != null && convertView instanceof Bubble) {
            bubble = (Bubble)convertView;
        }
        else {
            bubble = Bubble.getInstance(viewGroup.getContext(), this.pool, event);
        }

        bubble.setEvent(event);

        return bubble;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Debug.debug(ChatAdapter.class,"onScroll(): first: "+firstVisibleItem+" visible: "+visibleItemCount);

        // Row 0 is the loading header, so this fires once the top of the list is in view; onScroll
        // fires often, hence the flag check.
        if (firstVisibleItem == 0 && !loadingMore.get()) {
            if (hasMoreInHistory()) {
                new LoadFromHistoryTask().execute();
            }
        }
    }

    private class LoadFromHistoryTask extends AsyncTask<Void,Void,List<ChatEvent>> {
        private int sizeBefore;
        private List<MessageInfo> loadedMessages;

        @Override
        protected void onPreExecute() {
            // Recorded before loading so onPostExecute can count how many bubbles were actually
            // prepended.
            sizeBefore = ChatAdapter.this.bubbles.size();
            loadingMore.set(true);
            if (historyLoadingListener != null) {
                historyLoadingListener.onLoadingStart();
            }
        }

        @Override
        protected List<ChatEvent> doInBackground(Void... voids) {
            List<ChatEvent> loadedEvents = new LinkedList<ChatEvent>();
            // Reads at most LOAD_NUMBER messages, the newest first; empty texts are not shown.
            loadedMessages = provider.getMessages(chatId, historyBeforeId, LOAD_NUMBER);
            for (MessageInfo message : loadedMessages) {
                if (!"".equals(message.getText())) {
                    ChatEvent event = ChatEvent.getChatEvent(message);
                    event.setFromHistory(true);
                    loadedEvents.add(event);
                }
            }
            return loadedEvents;
        }

        @Override
        protected void onPostExecute(List<ChatEvent> loadedEvents) {
            // The lowest id in the batch becomes the new bound, including messages with empty
            // texts, so the next read starts below all of them.
            for (MessageInfo message : loadedMessages) {
                historyBeforeId = Math.min(historyBeforeId, message.getId());
            }
            // With 15 read this stays true; with 9 it becomes false and no further loads start.
            moreInHistory = loadedMessages.size() == LOAD_NUMBER;
            for (ChatEvent event : loadedEvents) {
                // Messages already shown live are skipped, so the number of bubbles added can be
                // smaller than the number of events loaded.
                if (markShown(event.getMessage())) {
                    addChatEventToTop(event);
                }
            }

            if (!loadedEvents.isEmpty()) {
                // Example: 20 bubbles before, 15 events loaded, 3 already shown, so 12 are added.
                int bubblesLoaded = bubbles.size() - sizeBefore;
                if (bubblesLoaded > 0) {
                    notifyDataSetChanged();
                    if (loadedEventsFromHistory == 0) {
                        fullScrollBottom();
                    }
                    else {
                        // keep the previously visible item in place; +1 for the loading header
                        listView.setSelectionFromTop(bubblesLoaded+1, 0);
                    }
                }
            }

            // Counts loaded events, not bubbles added, so any non-empty batch ends first-batch
            // handling.
            loadedEventsFromHistory += loadedEvents.size();


            if (historyLoadingListener != null) {
                historyLoadingListener.onLoadingEnd();
            }

            // Clearing is posted to the list's queue, so scroll callbacks already queued by the
            // new selection still see a load in progress.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    loadingMore.set(false);
                }
            });
        }
    }
}
