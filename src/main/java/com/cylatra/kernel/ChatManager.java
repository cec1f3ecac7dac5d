/*
 * Keeps at most one Chat per Contact in a Hashtable. It opens a chat when a contact that is not
 * the user and has no chat yet sends a message, and it closes the chats of each contact of an IMS
 * that is removed. It also tracks which chat is active. Each open, close and change of selection
 * is reported to the registered listeners.
 */
package com.cylatra.kernel;

import android.os.Handler;

import com.cylatra.util.EventDispatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;

public class ChatManager extends EventDispatcher<ChatManager.Listener> {

	private Chat activeChat;
	private Map<Contact, Chat> chatMap = new Hashtable<Contact, Chat>();
	/**
	 * Created with the no-argument constructor, so it posts to the Looper of the thread that
	 * constructs this manager, and that thread must have one.
	 */
	private Handler handler = new Handler();

	public ChatManager(IMSManager accountManager) {
		accountManager.addListener(new IMSSimpleListener() {
			@Override
			public void onNewMessage(final Message message) {
				final Contact contact = message.getFrom();
				// The check runs on the caller's thread and createChatWith repeats it on the
				// handler thread, so two quick messages reuse one chat. Messages for contacts that
				// already have a chat are not passed on here.
				if (contact != null && !chatCreated(contact) && !contact.isUser()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Chat chat = createChatWith(contact);
							chat.onNewMessage(message);
						}
					});
				}
			}

			@Override
			public void onIMSRemoved(IMS ims) {
				for (final Contact contact : ims.getContacts())
					closeChat(contact);
			}
		});
	}

	public Chat getActiveChat() {
		return activeChat;
	}

	public void setActiveChat(Chat chat) {
		if (activeChat != chat) {
			activeChat = chat;
			for (Listener listener : getListeners())
				listener.onChatSelected(chat);
		}
	}

	public Chat findChatByContact(Contact contact) {
		return chatMap.get(contact);
	}

	public Chat createChatWith(Contact contact) {
		Chat chat;
		if (chatCreated(contact)) {
			chat = findChatByContact(contact);
		} else {
			chat = new Chat(contact, this);
			chatMap.put(contact, chat);
			chat.openChat();
			for (Listener listener : getListeners())
				listener.onChatOpened(chat);
		}
		return chat;
	}

	public void closeChat(Contact contact) {
		if (chatCreated(contact)) {
			Chat chat = chatMap.get(contact);
			closeChat(chat);
		}
	}

	/**
	 * The new active chat is chosen before removal, while the closing chat is still in the sorted
	 * list and its index can be found.
	 */
	public void closeChat(Chat chat) {
		if (chat == activeChat)
			selectAnotherActiveChat();
		chatMap.remove(chat.getContact());
		chat.close();
		for (Listener listener : getListeners())
			listener.onChatClosed(chat);
	}

	/**
	 * Example with chats [A, B, C] sorted by open time: closing active C, the last one, selects B;
	 * closing active A selects B; with one chat left the selection becomes null.
	 */
	private void selectAnotherActiveChat() {
		ArrayList<Chat> allChats = (ArrayList<Chat>) getChats();
		int activeChatIndex;
		if (allChats.size() == 1) {
			setActiveChat(null);
		} else {
			activeChatIndex = allChats.indexOf(activeChat);
			if (activeChatIndex == allChats.size() - 1)
				activeChatIndex--;
			else
				activeChatIndex++;
			setActiveChat(allChats.get(activeChatIndex));
		}
	}

	private boolean chatCreated(Contact contact) {
		return chatMap.containsKey(contact);
	}

	/**
	 * Builds a new ArrayList on each call, oldest first by opening time; selectAnotherActiveChat
	 * casts the result to ArrayList.
	 */
	public Collection<Chat> getChats() {
		ArrayList<Chat> allChats = new ArrayList<Chat>(chatMap.values());
		Collections.sort(allChats, new Comparator<Chat>() {
			@Override
			public int compare(Chat lhs, Chat rhs) {
				return (int) (lhs.getOpenedAt() - rhs.getOpenedAt());
			}
		});
		return allChats;
	}

	public interface Listener {
		void onChatOpened(Chat chat);

		void onChatClosed(Chat chat);

		void onChatSelected(Chat chat);
	}

}
