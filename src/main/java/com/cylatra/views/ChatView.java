/*
 * Turns a Chat's events into bubbles. Old messages are replayed when the chat is set, and new ones
 * arrive through onNewEvent. Each event joins the last ChatEventView if that bubble accepts it, or
 * else starts a new one. Events with a message are marked read in the shared MessagePool while the
 * view is shown; otherwise they wait in unreadEvents until setVisibility makes the view visible.
 */
package com.cylatra.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.cylatra.R;
import com.cylatra.kernel.Chat;
import com.cylatra.kernel.ChatEvent;
import com.cylatra.kernel.IMSManager;
import com.cylatra.kernel.MessagePool;
import com.cylatra.util.Debug;

import java.util.LinkedList;
import java.util.List;

/**
 * View that represents Chat with one contact. It contains list of
 * ChatEventView and is able to add new bubbles at the end of it
 */
public class ChatView extends FrameLayout implements Chat.Listener {

	private Chat chat;
	private ViewGroup eventList;
	private ScrollView eventListScroller;
	/**
	 * Bubbles in display order; only the last one is offered new events.
	 */
	private LinkedList<ChatEventView> chatViewList = new LinkedList<ChatEventView>();
	/**
	 * Events received while hidden, flushed to read when the view becomes visible.
	 */
	private List<ChatEvent> unreadEvents = new LinkedList<ChatEvent>();

	public ChatView(Context context, Chat chat) {
		super(context);
		init();
		setChat(chat);
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.chat_view, this);
		eventList = (ViewGroup) findViewById(R.id.eventList);
		eventListScroller = (ScrollView) findViewById(R.id.eventListScroller);
		eventListScroller.setSmoothScrollingEnabled(true);
	}

	public void setChat(Chat chat) {
		this.chat = chat;
		for (ChatEvent event : chat.retrieveOldMessages()) 
			addChatEventView(event);
		chat.addListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching marks every message from this contact as read, whether or not it was queued
		// here.
		IMSManager.getInstance().getMessagePool()
				.markAllMessagesAsRead(chat.getContact());
		if (chat != null)
			chat.addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (chat != null)
			chat.removeListener(this);
	}

	@Override
	public void onNewEvent(ChatEvent event) {
		addChatEventView(event);
		
		// Events without a message skip read tracking entirely.
		if (event.getMessage() != null)
			if (isShown())
				markAsRead(event);
			else
				markAsUnread(event);
	}

	private void markAsUnread(ChatEvent event) {
		unreadEvents.add(event);
		Debug.verbose(ChatView.class, "Event marked as unread: " + event);
	}

	private void markAsRead(ChatEvent event) {
		MessagePool messagePool = IMSManager.getInstance().getMessagePool();
		messagePool.markMessageAsRead(event.getMessage());
		unreadEvents.remove(event);
		Debug.verbose(ChatView.class, "Event marked as read: " + event);
	}

	@Override
	public void setVisibility(int visibility) {
		// iterate over a copy, markAsRead removes from unreadEvents
		if (getVisibility() != visibility && visibility == View.VISIBLE)
			for (ChatEvent event : new LinkedList<ChatEvent>(unreadEvents))
				markAsRead(event);
		super.setVisibility(visibility);
	}

	private void addChatEventView(ChatEvent event) {
		// Short-circuit order matters: a new bubble is built only when there is none yet or the
		// last one refused the event.
		if (chatViewList.isEmpty() || !chatViewList.getLast().addEvent(event)) {
			ChatEventView chatEventView = new ChatEventView(getContext());

			// Typing events make init throw; the error is logged, and the empty bubble is still
			// added to the list.
			try {
				if (!chatEventView.addEvent(event))
					throw new IllegalArgumentException(
							"Could not add ChatEvent in empty ChatEventView");
			} catch (IllegalArgumentException e) {
				Debug.error(getClass(), e.getMessage());
			}
			chatViewList.add(chatEventView);
			eventList.addView(chatEventView);
		}

		eventListScroller.requestLayout();
		// Posting delays the scroll until after the pending layout, so fullScroll reaches the new
		// bottom.
		eventListScroller.post(new Runnable() {
			@Override
			public void run() {
				eventListScroller.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	public Chat getChat() {
		return chat;
	}
}
