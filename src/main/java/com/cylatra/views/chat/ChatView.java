package com.cylatra.views.chat;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cylatra.R;
import com.cylatra.kernel.Chat;
import com.cylatra.kernel.ChatEvent;
import com.cylatra.kernel.ConverterPool;

/**
 * List of chat bubbles for a single chat, with a loading header above the history and the newest
 * messages kept at the bottom.
 */
public class ChatView extends ListView implements Chat.Listener, FlingFlipper.ViewListener {

    private Chat chat;
    private ChatAdapter adapter;
    private ConverterPool<String,Spanned> pool;
    private OnScrollListener onScrollListener;

    public ChatView(Context context, Chat chat, ConverterPool<String,Spanned> pool) {
        super(context);



        final LoadingStubView loadingStubView = new LoadingStubView(context);

        this.pool = pool;

        loadingStubView.setVisibility(INVISIBLE);
        // The header is added before setAdapter and counts as position 0; ChatAdapter offsets its
        // positions by this header.
        addHeaderView(loadingStubView);



        // The adapter registers itself as scroll listener through the overridden
        // setOnScrollListener, so it becomes the listener that the wrapper below forwards to.
        adapter = new ChatAdapter(context, chat, this, this.pool);

        setAdapter(adapter);

        setChat(chat);

        setDividerHeight(0);
        setCacheColorHint(0);
        setSelector(R.drawable.empty);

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

        // The real listener goes to super; it lets the parent intercept touches again when
        // scrolling stops or flings, then forwards each event to the stored listener.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case SCROLL_STATE_IDLE:
                    case SCROLL_STATE_FLING:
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



        // Asks the pool to convert the text of each old message ahead of time.
        for (ChatEvent event : chat.retrieveOldMessages()) {
            if (event.getMessage() != null) {
                pool.request(event.getMessage().getMessageText());
            }
        }
    }

    public void setConverterPool(ConverterPool<String, Spanned> pool) {
        this.pool = pool;
    }

    public void setChat(Chat chat) {
        this.chat = chat;

        for (ChatEvent event : chat.retrieveOldMessages()) {
            addChatEventView(event);
        }
        // Registered here and again on attach; detach removes the listener and closes the
        // adapter's history reader.
        chat.addWeakListener(this);
    }

    @Override
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    private void addChatEventView(ChatEvent chatEvent) {
        adapter.addChatEventToBottom(chatEvent);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (chat != null) {
            chat.addWeakListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (chat != null) {
            chat.removeListener(this);
        }
        adapter.onDetached();
    }

    @Override
    public void onNewEvent(ChatEvent event) {
        addChatEventView(event);
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            chat.setVisibility(Chat.Visibility.VISIBLE);
        }
        else {
            chat.setVisibility(Chat.Visibility.INVISIBLE);
        }

        // Chat visibility is updated before the view's own, and this also runs for every
        // visibility change made on this view.
        super.setVisibility(visibility);
    }

    @Override
    public void onCurrentViewSelected(View view, boolean init) {
        if (view == this) {
            chat.setVisibility(Chat.Visibility.VISIBLE);
        }
        else {
            chat.setVisibility(Chat.Visibility.INVISIBLE);
        }
    }

    public Chat getChat() {
        return chat;
    }
}
