/*
 * Chat with one contact, listening on the contact's IMS between openChat and close. Status changes
 * of this contact and non-empty messages between the contact and the user become time-stamped
 * ChatEvents. While visible, events go to history and to Chat.Listeners; while invisible they wait
 * in undeliveredEvents and are flushed in order once the chat becomes visible.
 */
package com.cylatra.kernel;

import android.content.Context;

import com.cylatra.util.EventDispatcher;

import java.util.LinkedList;
import java.util.List;

public class Chat extends EventDispatcher<Chat.Listener> implements IMS.Listener {

	private Contact contact;
	private long openedAt;
	private List<ChatEvent> history = new LinkedList<ChatEvent>();
	private List<ChatEvent> undeliveredEvents = new LinkedList<ChatEvent>();
	private Visibility visibility;
	private ChatManager manager;
	
	public static interface Listener {
		void onNewEvent(ChatEvent event);
	}
	
	public static enum Visibility { VISIBLE, INVISIBLE }
	
	public Chat(Contact contact, ChatManager manager) {
		this.visibility = Visibility.INVISIBLE;
		this.contact = contact;
		this.openedAt = System.currentTimeMillis();
		this.manager = manager;
	}
	
	public Visibility getVisibility() {
		return visibility;
	}
	
	public void setVisibility(Visibility visibility) {
		if (this.visibility != visibility) {
			this.visibility = visibility;
			if (visibility == Visibility.VISIBLE) {
				// Visibility is already VISIBLE here, so deliverEvent adds each queued event to
				// history in arrival order instead of putting it back into the list being
				// iterated.
				for (ChatEvent event : undeliveredEvents) {
					deliverEvent(event);
				}
				undeliveredEvents.clear();
			}
		}
	}
	
	public long getOpenedAt() {
		return openedAt;
	}
	
	public void openChat() {
		contact.getIMS().addListener(this);
	}
	
	public void close() {
		contact.getIMS().removeListener(this);
	}
	
	public Contact getContact() {
    	return contact;
	}

	@Override
	public void onLogin(IMS ims) {
	}

	@Override
	public void onLogoff(IMS ims) {
	}

	@Override
	public void onError(IMS ims, Exception exception) {
	}

	public void onNewContactFetched(IMS ims, Contact contact) {
	}

    @Override
    public void onIMSRemoved(IMS ims) {
    }

    @Override
	public void onStatusChanged(Contact contact, Status status) {
		// Compared by identity; status changes of other contacts on the same IMS are ignored.
		if (contact == this.contact) {
			ChatEvent event;
            if (contact.isUser()) {
                event = new ChatEvent(ChatEvent.Type.USER_STATUS_CHANGE, status);
            } else {
                event = new ChatEvent(ChatEvent.Type.COMPANION_STATUS_CHANGE, status);
            }
			event.setTime(System.currentTimeMillis());
			deliverEvent(event);
		}
	}

	private void deliverEvent(ChatEvent event) {
		if (this.visibility == Visibility.VISIBLE) {
			history.add(event);
			dispatchEvent(event);
		} else {
			undeliveredEvents.add(event);
		}
	}

	@Override
	public void onNewMessage(Message message) {
        // Null or empty text is skipped, which also keeps ChatEvent.isQuote from reading a first
        // character that does not exist.
        if (message.inConversation(contact, contact.getIMS().getUserContact())
				&& (message.getMessageText() != null)
				&& (!"".equals(message.getMessageText()))) {

			ChatEvent event;
			if (message.isUserMessage()) {
				event = ChatEvent.getChatEvent(message); 
			} else {
				event = ChatEvent.getChatEvent(message);
				message.setState(Message.State.IN_PROGRESS);
			}
			// The event time becomes the receive time, replacing the message's own time.
			event.setTime(System.currentTimeMillis());
			deliverEvent(event);
		}
	}

	private void dispatchEvent(ChatEvent event) {
		for (Chat.Listener listener : getListeners()) {
			listener.onNewEvent(event);
		}
	}
	
	public HistoryReader createHistoryReader(Context context) {
		// The reader starts SHIFT (1000 ms) before the chat opened: a chat opened at 1,000,000 ms
		// reads from 999,000 ms.
		return new HistoryReaderImpl(context, getOpenedAt() - Chat.SHIFT, getContact(), getContact().getIMS().getUserContact());
	}
	
	public Iterable<? extends ChatEvent> retrieveOldMessages() {
		// A copy, so later events do not change what the caller iterates.
		return new LinkedList<ChatEvent>(history);
	}

	private final static int SHIFT = 1000; 
}
