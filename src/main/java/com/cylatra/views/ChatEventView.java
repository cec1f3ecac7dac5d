/*
 * Groups consecutive chat events of one type into a single bubble. The first event chooses which
 * layout to inflate into this frame, and each accepted event adds a text line, with smileys
 * converted, to that layout's eventList container. An event of another type is refused, so the
 * caller starts a new bubble for it.
 */
package com.cylatra.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.cylatra.R;
import com.cylatra.kernel.ChatEvent;
import com.cylatra.kernel.SmileProcessor;

import java.util.LinkedList;

public class ChatEventView extends FrameLayout {
	/**
	 * Events shown in this bubble; while empty, no layout has been inflated and the next addEvent
	 * runs init.
	 */
	private LinkedList<ChatEvent> eventList = new LinkedList<ChatEvent>();

	public ChatEventView(Context context) {
		super(context);
	}

	/**
	 * MY_STATUS_CHANGE returns before inflating, and the default case inflates nothing, so
	 * addEvent then finds no container and returns false. Typing events throw, and ChatView
	 * catches and logs that.
	 */
	private void init(ChatEvent event) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		switch (event.getType()) {
			case USER_MESSAGE:
				inflater.inflate(R.layout.chat_event_bubble_user, this);
				break;
			case REPLY:
				inflater.inflate(R.layout.chat_event_bubble_companion, this);
				break;
			case START_TYPING:
				throw new IllegalArgumentException("Start typing not implemented yet");
			case STOP_TYPING:
				throw new IllegalArgumentException("Stop typing not implemented yet");
			case MY_STATUS_CHANGE:
				return;
			case COMPANION_STATUS_CHANGE:
				inflater.inflate(R.layout.chat_event_status_change, this);
				break;
			default:
				break;
		}

		// Fills the parent's width, wraps its content's height and sits at the bottom.
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));
		forceLayout();
	}

	/**
	 * Returns true only if the event was shown here. A false result tells ChatView to create a
	 * fresh bubble.
	 */
	public boolean addEvent(ChatEvent event) {
		if (eventList.isEmpty())
			init(event);

		ViewGroup container = (ViewGroup) findViewById(R.id.eventList);
		if (container == null) {
			return false;
		}

		// Appending needs the same type as the last event, so a run of user messages stays in one
		// bubble until a reply arrives.
		if (!eventList.isEmpty() && eventList.getLast().getType() != event.getType())
			return false;

		TextView textView = new TextView(getContext());
		SmileProcessor smileProcessor = SmileProcessor.getInstance(getContext());
		textView.setText(smileProcessor.convertString(event.getText()),
				BufferType.SPANNABLE);
		textView.setTextAppearance(getContext(), R.style.bubbleText);

		container.addView(textView);

		eventList.add(event);
		return true;
	}

}
