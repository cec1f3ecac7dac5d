/*
 * Shows one chat as a bottom-stacked list. It owns a ChatAdapter, a header row shown while history
 * loads, and a scroll listener of its own that forwards every callback to whichever listener is
 * set. Live messages come in through addMessage, which drops duplicates and empty texts before the
 * adapter appends them and scrolls to the bottom.
 */
package com.cylatra.views.chat;

import android.content.Context;
import android.text.Spanned;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cylatra.R;
import com.cylatra.kernel.ChatEvent;
import com.cylatra.kernel.ConverterPool;
import com.cylatra.service.messages.MessageDataProvider;
import com.cylatra.service.messages.MessageInfo;

public class ChatView extends ListView {

    private int chatId;
    private ChatAdapter adapter;
    private ConverterPool<String,Spanned> pool;
    private OnScrollListener onScrollListener;

    public ChatView(Context context, int chatId, MessageDataProvider provider, ConverterPool<String,Spanned> pool) {
        super(context);



        // The header is row 0, which the adapter's history load watches for. It is invisible at
        // first, visible during a load and GONE once the load ends.
        final LoadingStubView loadingStubView = new LoadingStubView(context);

        this.pool = pool;

        loadingStubView.setVisibility(INVISIBLE);
        addHeaderView(loadingStubView);



        adapter = new ChatAdapter(context, chatId, provider, this, this.pool);

        setAdapter(adapter);

        this.chatId = chatId;

        setDividerHeight(0);
        setCacheColorHint(0);
        setSelector(R.drawable.empty);

        // Rows fill from the bottom, so a short chat sits next to the input rather than at the
        // top.
        setStackFromBottom(true);

        setItemsCanFocus(false);

        setBackgroundColor(getResources().getColor(R.color.background_color));
        setCacheColorHint(getResources().getColor(R.color.background_color));

        adapter.setHistoryLoadingListener(new ChatAdapter.HistoryLoadingListener() {
            @Override
            public void onLoadingStart() {
                loadingStubView.setVisibility(VISIBLE);
            }

            @Override
            public void onLoadingEnd() {
                loadingStubView.setVisibility(GONE);
            }
        });

        // Goes to super because the override below only stores the listener; this inner listener
        // then forwards to it, and ChatAdapter sets it in its constructor.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                    case SCROLL_STATE_FLING:
                        // When a drag ends in idle or a fling, the parent may intercept touches
                        // again.
                        getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(absListView, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * Only the stored field changes; the adapter keeps the pool it got at construction.
     */
    public void setConverterPool(ConverterPool<String, Spanned> pool) {
        this.pool = pool;
    }

    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public void addChatEvent(ChatEvent chatEvent) {
        adapter.addChatEventToBottom(chatEvent);
    }

    /**
     * Empty texts and messages already shown are dropped.
     */
    public void addMessage(MessageInfo message) {
        // markShown runs first, so a message with empty text is still recorded as shown and a
        // later copy of it is dropped too.
        if (adapter.markShown(message) && !"".equals(message.getText())) {
            addChatEvent(ChatEvent.getChatEvent(message));
        }
    }

    /**
     * Shows the messages' new states.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public int getChatId() {
        return chatId;
    }
}
