package com.cylatra.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.cylatra.R;
import com.cylatra.activity.fragment.MessageInputFragment;
import com.cylatra.activity.listeners.ChatSupport;
import com.cylatra.app.Application;
import com.cylatra.kernel.ChatEvent;
import com.cylatra.kernel.ConverterPool;
import com.cylatra.kernel.Preferences;
import com.cylatra.kernel.SmileProcessor;
import com.cylatra.kernel.Status;
import com.cylatra.profile.Profile;
import com.cylatra.service.NetServiceBinder;
import com.cylatra.service.contacts.ContactDataProvider;
import com.cylatra.service.contacts.ContactInfo;
import com.cylatra.service.messages.MessageDataProvider;
import com.cylatra.service.messages.MessageInfo;
import com.cylatra.util.Debug;
import com.cylatra.views.AvatarMessageIndicator;
import com.cylatra.views.chat.ChatPanel;
import com.cylatra.views.chat.ChatPanelAdapter;
import com.cylatra.views.chat.ChatView;
import com.cylatra.views.chat.FlingFlipper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Hosts every open chat as a page of the flipper plus an entry in the chat panel, and keeps the
 * two in step with the current chat; a chat id is the id of its contact.
 */
public class ChatActivity extends BaseActivity
    implements
    ChatSupport, BaseActivity.NetServiceObserver, MessageDataProvider.Listener, ContactDataProvider.Listener {

  /**
   * The context menu reuses MENU_CALL for quote and MENU_INFO for copy.
   */
  public static final int MENU_CALL = 1;
  public static final int MENU_INFO = 2;
  public static final int MENU_RENAME = 3;
  public static final int MENU_REMOVE = 4;
  public static final int MENU_CLOSE = 5;
  public static final int MENU_CONTACTS = 6;

	private static final String DRAFTS = "drafts";

	private Profile profile;

	/**
	 * Null until onConnectionEstablished.
	 */
	private NetServiceBinder binder;
	
	private ConverterPool<String, Spanned> converterPool;
	private FlingFlipper flipper;

	/**
	 * -1 means no chat is selected; the service gets -1 while the screen is stopped.
	 */
	private int currentChat = -1;

	/**
	 * Set by the context menu and cleared once an item uses it, so a stale pick does nothing.
	 */
	private String clipboardText;
	private long selectedBubbleDate;
	private String nickForQuote;

  private MessageInputFragment messageInput;
	private ChatPanel chatPanel;

  private Map<Integer, ChatView> chatViewMap = new Hashtable<Integer, ChatView>();
	private ViewGroup sendPanel;


  @Override
  public void onResumeSecured() {
  }

  @Override
	protected void finalize() throws Throwable {
		super.finalize();
		Debug.info(ChatActivity.class, "Finalized");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.profile = Application.instance().getUserProfile();

		this.converterPool = new ConverterPool<String, Spanned>(SmileProcessor.getInstance(this));
		// Paired with unregisterPool in onDestroy.
		registerPool(this.converterPool);
		
		// Window flags and requestWindowFeature must come before setContentView, which requests
		// features later.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.chat_host_activity);


		this.sendPanel = (ViewGroup) findViewById(R.id.sendPanel);
		this.flipper = (FlingFlipper) findViewById(R.id.flingFlipper);
		this.chatPanel = (ChatPanel) findViewById(R.id.chatPanel);
		this.messageInput = (MessageInputFragment) getSupportFragmentManager().findFragmentById(R.id.messageInput);

		this.flipper.setDividerResource(R.drawable.chat_separator);
		this.flipper.setDividerWidth(15);

		// A fling changes the shown page; selecting its chat moves the panel and the draft along
		// with it.
		flipper.addListener(new FlingFlipper.ControllerListener() {
			public void onNext() {
				onChatSelected(((ChatView) flipper.getCurrentView()).getChatId());
			}

			public void onPrev() {
				onChatSelected(((ChatView) flipper.getCurrentView()).getChatId());
			}
		});

		// A panel swipe selects the chat of the new adapter, which snaps the flipper to it.
		chatPanel.addListener(new ChatPanel.Listener() {
			public void onNext() {
				onChatSelected(((ContactInfo) chatPanel.getCurrentAdapter().getItem()).getId());
			}

			public void onPrev() {
				onChatSelected(((ContactInfo) chatPanel.getCurrentAdapter().getItem()).getId());
			}
		});

		updateSkin();

		this.clipboardText = null;

		// The chats open once the service is there: the one asked for first, then every chat
		// with unread messages.
		requireContactsConnection(this);
	}

	public void onConnectionEstablished(NetServiceBinder binder) {
		this.binder = binder;
		// The chat asked for opens before the message listener is added, so it is the first opened
		// and becomes the current chat.
		openChatFromIntent(getIntent());
		binder.getMessageDataProvider().addMessageListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A later onConnectionEstablished reads getIntent, so it must see the newest intent.
		setIntent(intent);
		// Before the connection, onConnectionEstablished opens the chat from this intent.
		if (binder != null) {
			openChatFromIntent(intent);
		}
	}

	private void openChatFromIntent(Intent intent) {
		if (intent.hasExtra(MainScreenActivity.EXTRA_CHAT_ID)) {
			// The default 0 is never used, because hasExtra was checked.
			int chatId = intent.getIntExtra(MainScreenActivity.EXTRA_CHAT_ID, 0);
			openChat(chatId);
			// Needed because openChat selects only when no chat is current, or does nothing when
			// the chat is already open.
			onChatSelected(chatId);
		}
	}

	private void updateSkin() {
		findViewById(R.id.background).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.background_gradient));
		sendPanel.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.messaging_stripe));
		chatPanel.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.my_profile_cover));
	}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, MENU_CALL, 0, R.string.call);
    menu.add(0, MENU_INFO, 0, R.string.info);
    menu.add(0, MENU_RENAME, 0, R.string.rename);
    menu.add(0, MENU_REMOVE, 0, R.string.remove);
    menu.add(0, MENU_CLOSE, 0, R.string.close);
    menu.add(0, MENU_CONTACTS, 0, R.string.contacts);
    return true;
  }

	/**
	 * The current chat's messages count as read only while the screen is shown.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (binder != null) {
			// Restores the current chat, so its incoming messages count as read again.
			binder.setCurrentSelectedChatId(currentChat);
		}
	}

  protected void onStop() {
		super.onStop();
		if (binder != null) {
			binder.setCurrentSelectedChatId(-1);
		}
	}

	protected void onDestroy() {
		if (binder != null) {
			// Removed before super.onDestroy unbinds the service, while the provider can still be
			// reached.
			binder.getMessageDataProvider().removeMessageListener(this);
		}
		super.onDestroy();
		unregisterPool(converterPool);
	}

	/**
	 * The map guards against adding a second view for a chat that is already open. The first chat
	 * opened becomes the current one.
	 */
	private void openChat(int chatId) {
		if (chatViewMap.get(chatId) == null) {
			ChatView view = new ChatView(this, chatId, binder.getMessageDataProvider(), converterPool);
			registerForContextMenu(view);
			chatViewMap.put(chatId, view);
			flipper.addView(view);
			flipper.forceLayout();

			// The adapter starts with the contact as it is now; onContactInfoChanged keeps it
			// current.
			ChatPanelAdapter adapter = new ChatPanelAdapter(binder.getContactDataProvider().getContactInfo(chatId));
			chatPanel.addAdapter(adapter);
			if (currentChat == -1) {
				onChatSelected(chatId);
			}
		}
	}

	/**
	 * Returns null when no adapter matches. For an open chat one always exists, because openChat
	 * adds the view and the adapter together.
	 */
	private ChatPanelAdapter findPanelAdapter(int chatId) {
		for (ChatPanel.Adapter adapter : chatPanel.getAdapters()) {
			if (((ContactInfo) adapter.getItem()).getId() == chatId) {
				return (ChatPanelAdapter) adapter;
			}
		}
		return null;
	}

	/**
	 * Removing the last chat view commits the profile and finishes the activity. Otherwise both
	 * views snap to the chat that the flipper shows after closing.
	 */
	private void closeChat(int chatId) {
		ChatView view = chatViewMap.get(chatId);
		if (view != null) {
			chatViewMap.remove(chatId);
			flipper.removeView(view);

			chatPanel.removeAdapter(findPanelAdapter(chatId));

			if (chatViewMap.isEmpty()) {
				profile.postCommit(getApplicationContext());
				finish();
			} else {
				// If another chat was closed, the current one stays; otherwise the chat now shown
				// by the flipper becomes current.
				onChatSelected(chatId != currentChat ? currentChat : ((ChatView) flipper.getCurrentView()).getChatId());
			}
		}
	}

	public void onSendMessage(String text) {
		String messageString = text.trim();
		sendMessageToContact(messageString);
		messageInput.show("");
	}

	private void sendMessageToContact(String messageString) {
		// Empty messages are dropped silently. The caller still clears the input field.
		if (!"".equals(messageString) && currentChat != -1) {
			binder.getMessageDataProvider().sendMessage(currentChat, messageString);
			// Sending discards the chat's draft.
			profile.getSection(DRAFTS).remove(String.valueOf(currentChat));
		}
	}

	/**
	 * Both views snap to the chat, the service is told that it is shown, and its draft goes into
	 * the input.
	 */
	public void onChatSelected(int chatId) {
		ChatView view = chatViewMap.get(chatId);
		if (view != null) {
			chatPanel.select(findPanelAdapter(chatId));
			flipper.snapToView(view);
			// Reselecting the current chat does not reload the draft, so text being typed is kept.
			if (currentChat != chatId) {
				currentChat = chatId;
				binder.setCurrentSelectedChatId(chatId);
				// A chat with no draft gets an empty input.
				messageInput.show(profile.getSection(DRAFTS).get(String.valueOf(chatId), ""));
			}
		}
	}

	/**
	 * Keeps one draft per chat in the "drafts" profile section. Empty text removes the draft
	 * instead of storing "".
	 */
	public void onMessageChanged(String str) {
		if (currentChat != -1) {
			if (!"".equals(str)) {
				profile.getSection(DRAFTS).set(String.valueOf(currentChat), str);
			} else {
				profile.getSection(DRAFTS).remove(String.valueOf(currentChat));
			}
		}
	}

	public void onChatClosed(int chatId) {
		closeChat(chatId);
	}

	public void showMetainfo(int chatId) {
		startActivity(new Intent(this, MetainfoActivity.class).putExtra("metainfo_extra", chatId));
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem selection) {
		// With no chat selected, every item goes to super, which also handles the home button.
		if (currentChat != -1) {
			switch (selection.getItemId()) {
				case MENU_CALL:
				// Consumed with no action.
				case MENU_RENAME:
					return true;
				case MENU_INFO:
					showMetainfo(currentChat);
					return true;
				case MENU_REMOVE:
					// The chat closes once the provider reports the contact removed.
					MainScreenActivity.removeContact(binder, currentChat);
					return true;
				case MENU_CLOSE:
					onChatClosed(currentChat);
					return true;
				case MENU_CONTACTS:
					finish();
					return true;
			}
		}
		return super.onOptionsItemSelected(selection);
	}

	/**
	 * A chat with unread messages opens; the messages of the shown chat count as read at once.
	 */
	public void onIncomingUnreadMessagesSetChanged(SparseArray<List<MessageInfo>> unreadByChatId, int totalCount) {
		// A copy, because selecting a chat takes its entry off the service's set.
		unreadByChatId = unreadByChatId.clone();
		for (int i = 0; i < unreadByChatId.size(); i++) {
			int chatId = unreadByChatId.keyAt(i);
			openChat(chatId);
			for (MessageInfo info : unreadByChatId.valueAt(i)) {
				// openChat has just made sure the view exists, so get is never null here.
				chatViewMap.get(chatId).addMessage(info);
				// The service's id is -1 while the screen is stopped, so messages then stay
				// unread.
				if (chatId == binder.getCurrentSelectedChatId()) {
					binder.getMessageDataProvider().setMessageRead(info.getId());
				}
			}
		}
		// Each open chat's avatar shows ACTIVE while it has unread messages in this copy, and
		// REGULAR otherwise.
		for (int chatId : chatViewMap.keySet()) {
			List<MessageInfo> unread = unreadByChatId.get(chatId);
			findPanelAdapter(chatId).getAvatarView().setState(unread != null && !unread.isEmpty()
					? AvatarMessageIndicator.State.ACTIVE : AvatarMessageIndicator.State.REGULAR);
		}
	}

	public void onMessageStateChanged(MessageInfo mi) {
		// A message's contact id is its chat id.
		ChatView view = chatViewMap.get(mi.getContactId());
		if (view != null) {
			view.refresh();
		}
	}

	public void onMessageSendAttempt(MessageInfo mi) {
		ChatView view = chatViewMap.get(mi.getContactId());
		if (view != null) {
			view.addMessage(mi);
		}
	}

	/**
	 * A change of the contact's status text also shows in its chat.
	 */
	public void onContactInfoChanged(ContactDataProvider contactDataProvider, int infoId) {
		ChatView view = chatViewMap.get(infoId);
		if (view != null) {
			ContactInfo contact = contactDataProvider.getContactInfo(infoId);
			ChatPanelAdapter adapter = findPanelAdapter(infoId);
			// The old status text is read before the adapter takes the new contact data.
			String oldStatus = adapter.getStatusText();
			adapter.onContactDataChanged(contact);
			if (!oldStatus.equals(adapter.getStatusText())) {
				view.addChatEvent(new ChatEvent(ChatEvent.Type.COMPANION_STATUS_CHANGE,
						new Status(Status.Type.valueOf(contact.getStatus().name()), adapter.getStatusText())));
			}
		}
	}

	/**
	 * The chat of a removed contact closes.
	 */
	public void onContactSetChanged(ContactDataProvider contactDataProvider, ContactDataProvider.TransactionInfo changed) {
		for (ContactInfo contact : changed.removedContacts()) {
			// closeChat ignores contacts that have no chat open.
			closeChat(contact.getId());
		}
	}

  /**
   * Context-menu item ids reuse MENU_CALL for quote and MENU_INFO for copy.
   */
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    
    //add All items to menu
    menu.add(0, MENU_CALL, 0, R.string.quote);
    menu.add(0, MENU_INFO, 0, R.string.copy);

    //get selected item; Object is ChatEvent
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The row the long press hit.
    int position = info.position;
    ChatView currentView = (ChatView) v;
    // The selected bubble is captured here, before an item is picked, because
    // onContextItemSelected only gets the MenuItem and reads the stored fields.
    ChatEvent selectedBubble = (ChatEvent) currentView.getItemAtPosition(position);
    // The loading row and status rows hold no message to quote or copy.
    if (selectedBubble == null || selectedBubble.getMessage() == null) {
      menu.clear();
      return;
    }
    
    //Fill the fields. This need to do before pressing on item.
    clipboardText = selectedBubble.getMessage().getText();
    // An incoming message is quoted with the contact's name, an outgoing one with the user's alias.
    nickForQuote = selectedBubble.getMessage().isIncoming()
        ? binder.getContactDataProvider().getContactInfo(selectedBubble.getMessage().getContactId()).getDisplayName()
        : Preferences.Strings.USER_ALIAS.get(this, "");
    selectedBubbleDate = selectedBubble.getTime();
  }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
    // Quote: for example, nick "bob" and a time of 5 March at 14:07:09 give "\"bob 05.03.2024
    // 14:07:09\n" followed by the text and a newline, sent to the current chat.
    if (item.getItemId()==MENU_CALL && clipboardText != null) {
      Date date = new Date(selectedBubbleDate);
      // 24-hour time, in the default time zone.
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
      // A leading quote mark marks the block as a quote; it is never closed.
      clipboardText = "\"" + nickForQuote +" " +
          dateFormat.format(date) + "\n" +
          clipboardText + "\n";
      sendMessageToContact(clipboardText);
      // Cleared so the same pick is not used again without a new menu.
      clipboardText = null;
    }
    else
      if (item.getItemId()==MENU_INFO && clipboardText != null) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(
            Context.CLIPBOARD_SERVICE);
        clipboard.setText(clipboardText);
        clipboardText = null;
      }
		// Returns true for every item, including ones not handled.
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Profile changes, including drafts, are committed here and on back and on the last chat
		// closing.
		profile.postCommit(getApplicationContext());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Commits drafts after super.onBackPressed has finished the screen.
		profile.postCommit(getApplicationContext());
		if (clipboardText != null) {
			clipboardText = null;
		}
	}

}
