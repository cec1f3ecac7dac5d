package com.cylatra.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylatra.R;
import com.cylatra.app.Application;
import com.cylatra.kernel.Chat;
import com.cylatra.kernel.ChatEvent;
import com.cylatra.kernel.ChatManager;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.ConverterPool;
import com.cylatra.kernel.Message;
import com.cylatra.kernel.Smile;
import com.cylatra.kernel.SmileProcessor;
import com.cylatra.profile.Profile;
import com.cylatra.util.Debug;
import com.cylatra.util.Lang;
import com.cylatra.views.CustomMenu;
import com.cylatra.views.CustomMenuItem;
import com.cylatra.views.Dialogs;
import com.cylatra.views.chat.ChatPanel;
import com.cylatra.views.chat.ChatPanelAdapter;
import com.cylatra.views.chat.ChatView;
import com.cylatra.views.chat.FlingFlipper;
import com.cylatra.views.chat.SmilePanel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Hosts every open chat as a page of the flipper plus an entry in the chat panel, and keeps the
 * two in step with the active chat of the chat manager.
 */
public class ChatHostActivity extends SecureActivity
    implements
    ChatManager.Listener, CustomMenu.OnMenuItemSelectedListener, Contact.Listener {

  public static final int MENU_CALL = 1;
  public static final int MENU_INFO = 2;
  public static final int MENU_RENAME = 3;
  public static final int MENU_REMOVE = 4;
  public static final int MENU_CLOSE = 5;
  public static final int MENU_CONTACTS = 6;

	private static final String DRAFTS = "drafts";

	private Profile profile;

	private ChatManager chatManager;
	
	private ConverterPool<String, Spanned> converterPool;
	private FlingFlipper flipper;

	private Chat currentChat;

	private String clipboardText;
	private long selectedBubbleDate;
	private String nickForQuote;

  private CustomMenu mMenu;
  private EditText editText;
	private ChatPanel chatPanel;
  private SmilePanel smilePanel;

  private Map<Chat, ChatView> chatViewMap = new Hashtable<Chat, ChatView>();
	private ViewGroup sendPanel;


  @Override
  public void onResumeSecured() {
  }

  @Override
	protected void finalize() throws Throwable {
		super.finalize();
		Debug.info(ChatHostActivity.class, "Finalized");
	}

	@SuppressWarnings({
	                      "UnusedDeclaration"
	                  })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The activity still goes on building itself after starting the splash screen, so the
		// calls below run even when init failed.
		if (!Application.instance().isInitSuccess()) {
			Intent intent = new Intent();
			intent.setClass(this, SplashScreen.class);
			intent.putExtra("con.tornado.RESTART", true);
			startActivity(intent);
		}

		this.chatManager = Application.instance().getChatManager();
		this.profile = Application.instance().getUserProfile();

		this.converterPool = new ConverterPool<String, Spanned>(SmileProcessor.getInstance(this));
		registerPool(this.converterPool);
		
		// Window flags and requestWindowFeature must come before setContentView, which requests
		// features later.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.chat_host_activity);


		this.sendPanel = (ViewGroup) findViewById(R.id.sendPanel);
		this.flipper = (FlingFlipper) findViewById(R.id.flingFlipper);
		this.chatPanel = (ChatPanel) findViewById(R.id.chatPanel);
		this.editText = (EditText) findViewById(R.id.messageText);
		this.editText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				hideSmilePanel();
			}
		});
		this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				sendMessage(null);
				return true;
			}
		});
		this.editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Keeps one draft per contact UID in the "drafts" profile section while the contact
			// can chat. Empty text removes the draft instead of storing "".
			public void onTextChanged(CharSequence chars, int start, int before, int count) {
				Chat chat = chatManager.getActiveChat();
				if (chat != null) {
					String str = chars.toString();
					if (chat.getContact().readyToChat()) {
						if (!"".equals(str)) {
							profile.getSection(DRAFTS).set(chat.getContact().getUID(), chars.toString());
						} else {
							profile.getSection(DRAFTS).remove(chat.getContact().getUID());
						}
					}
				}
			}

			public void afterTextChanged(Editable Editable) {
			}
		});
		this.chatManager.addWeakListener(this);

		this.flipper.setDividerResource(R.drawable.chat_separator);
		this.flipper.setDividerWidth(15);

		boolean notificationStart = getIntent().getBooleanExtra("NotificationStart", false);
		// When started from a notification, the chat with the sender of the first unread message
		// becomes active. Contacts are compared by identity.
		if (notificationStart) {
			// Only the first unread message decides which chat becomes active
			Iterator<Message> messages = Application.instance().getMessagePool().getUnreadMessages().iterator();
			if (messages.hasNext()) {
				Message message = messages.next();
				for (Chat chat : chatManager.getChats()) {
					if (chat.getContact() == message.getFrom()) {
						chatManager.setActiveChat(chat);
						break;
					}
				}
			}
		}

		flipper.addListener(new FlingFlipper.ControllerListener() {
			public void onNext() {
				Chat chat = ((ChatView) flipper.getCurrentView()).getChat();
				chatManager.setActiveChat(chat);
				chatPanel.snapToItem(chat.getContact());
			}

			public void onPrev() {
				Chat chat = ((ChatView) flipper.getCurrentView()).getChat();
				chatManager.setActiveChat(chat);
				chatPanel.snapToItem(chat.getContact());
			}
		});

		chatPanel.addListener(new ChatPanel.Listener() {
			public void onNext() {
				Chat chat = chatManager.findChatByContact((Contact) chatPanel.getCurrentAdapter().getItem());
				chatManager.setActiveChat(chat);
				flipper.snapToView(chatViewMap.get(chat));
			}

			public void onPrev() {
				Chat chat = chatManager.findChatByContact((Contact) chatPanel.getCurrentAdapter().getItem());
				chatManager.setActiveChat(chat);
				flipper.snapToView(chatViewMap.get(chat));
			}
		});

		reopenChats();

    mMenu = new CustomMenu(this, this, getLayoutInflater());
    mMenu.setHideOnSelect(true);
    mMenu.setItemsPerLineInPortraitOrientation(3);
    mMenu.setItemsPerLineInLandscapeOrientation(6);
    loadMenuItems();
		updateSkin();

		this.clipboardText = null;
	}

	/**
	 * Opening each chat calls nothing that changes the active chat, but the active chat is read
	 * before the loop and set again after it. reallyActiveChat must not be null here, or the snap
	 * calls throw.
	 */
	private void reopenChats() {
		Chat reallyActiveChat = chatManager.getActiveChat();
		for (Chat chat : chatManager.getChats()) {
			openChat(chat);
		}
		chatManager.setActiveChat(reallyActiveChat);
		chatPanel.snapToItem(reallyActiveChat.getContact());
		flipper.snapToView(chatViewMap.get(reallyActiveChat));
		updateMessageInput();
	}

	private void updateSkin() {
		findViewById(R.id.background).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.background_gradient));
		sendPanel.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.messaging_stripe));
		chatPanel.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.my_profile_cover));
	}

	private void showSmilePanel() {
		if (smilePanel == null) {
			smilePanel = new SmilePanel(this);
			smilePanel.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
			sendPanel.addView(smilePanel);
			smilePanel.setListener(new SmilePanel.SmileClickListener() {
				public void onSmileClick(Smile smile) {
					Editable editable = editText.getEditableText();
					editable.append(smile.getExample());
					// Hiding is posted so that the panel is not removed from its parent while its
					// own click callback is still running.
					smilePanel.post(new Runnable() {
						public void run() {
							hideSmilePanel();                 
						}
					});
				}
			});
			smilePanel.forceLayout();
		}
	}

	private void hideSmilePanel() {
		if (smilePanel != null) {
			ViewGroup sendPanel = (ViewGroup) findViewById(R.id.sendPanel);
			sendPanel.removeView(smilePanel);
			smilePanel.setListener(null);
			sendPanel.requestLayout();
			smilePanel = null;
		}
	}

  private void loadMenuItems() {
    ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

    CustomMenuItem cm = new CustomMenuItem();
    cm.setCaption(Lang.get(this, R.string.call));
    cm.setId(MENU_CALL);
    menuItems.add(cm);
    cm = new CustomMenuItem();
    cm.setCaption(Lang.get(this, R.string.info));
    cm.setId(MENU_INFO);
    menuItems.add(cm);
    cm = new CustomMenuItem();
    cm.setCaption(Lang.get(this, R.string.rename));
    cm.setId(MENU_RENAME);
    menuItems.add(cm);
    cm = new CustomMenuItem();
    cm.setCaption(Lang.get(this, R.string.remove));
    cm.setId(MENU_REMOVE);
    menuItems.add(cm);
    cm = new CustomMenuItem();
    cm.setCaption(Lang.get(this, R.string.close));
    cm.setId(MENU_CLOSE);
    menuItems.add(cm);
    cm = new CustomMenuItem();
    cm.setCaption(Lang.get(this, R.string.contacts));
    cm.setId(MENU_CONTACTS);
    menuItems.add(cm);

    // Items are only replaced while the menu is hidden. Any error in setting them is printed and
    // the menu keeps its previous items.
    if (!mMenu.isShowing()) {
      try {
        mMenu.setMenuItems(menuItems);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean result = true;

    switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
        doMenu();
        break;
      default:
        result = super.onKeyDown(keyCode, event);
        break;
    }

    return result;
  }

  private void doMenu() {
    if (mMenu.isShowing()) {
      mMenu.hide();
    } else {
      mMenu.show(findViewById(R.id.flingFlipper));
    }
  }

  /**
   * Marks all chats invisible when the activity leaves the screen and stops listening to their
   * contacts. updateMessageInput adds the listener back for the active one.
   */
  protected void onStop() {
		super.onStop();
		for (Chat chat : chatManager.getChats()) {
			chat.setVisibility(Chat.Visibility.INVISIBLE);
			chat.getContact().removeListener(this);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		chatManager.removeListener(this);
		unregisterPool(converterPool);
	}

	public void onChatOpened(Chat chat) {
		openChat(chat);
	}

	public void onChatClosed(Chat chat) {
	}

	public void onChatSelected(Chat chat) {
	}

	/**
	 * The map guards against adding a second view for a chat that is already open, for example
	 * when onChatOpened fires for a chat reopened in onCreate.
	 */
	private void openChat(Chat chat) {
		if (chatViewMap.get(chat) == null) {
			ChatView view = new ChatView(this, chat, converterPool);
			registerForContextMenu(view);
			chatViewMap.put(chat, view);
			flipper.addView(view);
			flipper.forceLayout();

			ChatPanelAdapter view2 = new ChatPanelAdapter(chat.getContact());
			chatPanel.addAdapter(view2);
		}
	}

	/**
	 * Removing the last chat view commits the profile and finishes the activity. Otherwise both
	 * views snap to whichever chat the manager made active after closing.
	 */
	private void closeChat(@NotNull Chat chat) {
		ChatView view = chatViewMap.get(chat);
		if (view != null) {
			if (chat.getContact() != null) {
				chat.getContact().removeListener(this);
			}

			chatViewMap.remove(chat);
			flipper.removeView(view);

			chatPanel.removeAdapter(chatPanel.findAdapterByItem(chat.getContact()));

			chatManager.closeChat(chat);

			if (chatViewMap.isEmpty()) {
				profile.postCommit(getApplicationContext());
				finish();
			} else {
				chatPanel.snapToItem(chatManager.getActiveChat().getContact());
				flipper.snapToView(chatViewMap.get(chatManager.getActiveChat()));
			}
		}
	}

	public void sendMessage(View view) {
		String messageString = editText.getText().toString().trim();
		sendMessageToContact(messageString);
		editText.getText().clear();
	}

	private void sendMessageToContact(String messageString) {
		Chat chat = chatManager.getActiveChat();
		Contact contact = chat.getContact();
		// Empty messages, and messages to contacts that cannot chat, are dropped silently. The
		// caller still clears the input field.
		if (!"".equals(messageString) && contact.readyToChat()) {
			contact.sendMessage(new Message(messageString, contact.getIMS().getUserContact(), contact));
			profile.getSection(DRAFTS).remove(contact.getUID());
		}
	}

	/**
	 * Acts only when the active chat changes, moving the contact listener to it and loading its
	 * draft or a login hint. When the contact is not ready, the hint is put in as real text while
	 * the field is disabled.
	 */
	public void updateMessageInput() {
		Chat chat = chatManager.getActiveChat();
		if (chat != null && currentChat != chat) {
			if (currentChat != null) {
				currentChat.getContact().removeListener(this);
			}
			currentChat = chat;
			currentChat.getContact().addWeakListener(this);
			Contact contact = chat.getContact();
			boolean enabled = contact != null && contact.readyToChat();
			editText.setEnabled(enabled);
			if (enabled) {
				editText.setText(profile.getSection(DRAFTS).get(contact.getUID(), ""));
			} else {
				editText.setText(R.string.loginToSendMessages);
			}
		}
	}

	@SuppressWarnings({
	                      "UnusedDeclaration"
	                  })
	public void pickSmile(View view) {
		if (smilePanel == null) {
			showSmilePanel();
		} else {
			hideSmilePanel();
		}
	}

	public void onMenuItemSelected(CustomMenuItem selection) {
		Chat currentChat = chatManager.getActiveChat();
		if (currentChat != null) {
			Contact currentContact = currentChat.getContact();
			switch (selection.getId()) {
				case MENU_CALL:
					break;
				case MENU_INFO:
					Dialogs.makeContactInfoDialog(this, currentContact).show();
					break;
				case MENU_RENAME:
					break;
				case MENU_REMOVE:
					// The chat is closed through the manager only, so its view and panel entry
					// stay in this activity until the manager or a later closeChat removes them.
					chatManager.closeChat(currentContact);
					tryToRemoveContact(currentContact);
					break;
				case MENU_CLOSE:
					closeChat(currentChat);
					break;
				case MENU_CONTACTS:
					finish();
					break;
			}
		}
	}

	private void tryToRemoveContact(Contact currentContact) {
		try {
			currentContact.removeFromAccount();
		} catch (Exception ex) {
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
			dialogbuilder.setCancelable(false);
			dialogbuilder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogbuilder.setTitle(R.string.error);
			dialogbuilder.setMessage(R.string.couldNotDeleteContact);
			AlertDialog dialog = dialogbuilder.create();
			dialog.show();
		}
	}

	public void onContactDataChanged(Contact contact) {
		updateMessageInput();
	}

  /**
   * Context-menu item ids reuse MENU_CALL (1) and MENU_INFO (2), and onContextItemSelected tests
   * for 1 as quote and 2 as copy, so changing these constants changes the meaning of the context
   * menu.
   */
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    
    //add All items to menu
    menu.add(0, MENU_CALL, 0, R.string.quote);
    menu.add(0, MENU_INFO, 0, R.string.copy);

    //get selected item; Object is ChatEvent
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int position = info.position;
    ChatView currentView = (ChatView) v;
    // The selected bubble is captured here, before an item is picked, because
    // onContextItemSelected only gets the MenuItem and reads the stored fields.
    ChatEvent selectedBubble = (ChatEvent) currentView.getItemAtPosition(position);
    
    //Fill the fields. This need to do before pressing on item.
    clipboardText = selectedBubble.getMessage().getMessageText();
    nickForQuote = selectedBubble.getMessage().getFrom().getBestName(selectedBubble.getMessage().getFrom().getNick());
    selectedBubbleDate = selectedBubble.getTime();
  }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
    // Quote: for example, nick "bob" and a time of 5 March at 14:07:09 give "\"bob 05.03.2024
    // 14:07:09\n" followed by the text and a newline, sent to the active contact. The kk pattern
    // shows hours as 1 to 24.
    if (item.getItemId()==1 && clipboardText != null) {
      Date date = new Date(selectedBubbleDate);
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy kk:mm:ss");
      clipboardText = "\"" + nickForQuote +" " +
          dateFormat.format(date) + "\n" +
          clipboardText + "\n";
      sendMessageToContact(clipboardText);
      clipboardText = null;
    }
    else
      if (item.getItemId()==2 && clipboardText != null) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(
            Context.CLIPBOARD_SERVICE);
        clipboard.setText(clipboardText);
        clipboardText = null;
      }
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
		profile.postCommit(getApplicationContext());
		if (clipboardText != null) {
			clipboardText = null;
		}
	}

}
