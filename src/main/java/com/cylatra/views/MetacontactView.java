package com.cylatra.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cylatra.R;
import com.cylatra.kernel.Contact;
import com.cylatra.kernel.IMS;
import com.cylatra.kernel.IMSManager;
import com.cylatra.kernel.MessagePool;
import com.cylatra.kernel.Metacontact;
import com.cylatra.util.Lang;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MetacontactView extends ViewFlipper implements Contact.Listener {
	public interface OpenChatRequestListener {
		public void onRequestOpenChat(Contact contact);
	}
	
	public interface SubmenuOpenListener {
		public void onSubmenuOpen(MetacontactView contactView);
	}
	
	public interface ManageModeListener {
		public void onRequestManageMode(Metacontact instance);
		public void onRemoveMetacontact(Metacontact instance);
		public void onAddMetacontact(Metacontact instance);
	}
	
	private String unknownContactName;
	
	private static final float VELOCITY = 5;
	private ViewGroup contactContainer;
	private ViewGroup menuContainer;
	private ViewGroup sendContainer;
	private Metacontact metacontact;
	private GestureDetector gestureDetector;
	// 0 = send screen, 1 = contact screen, 2 = menu screen
	private int currentScreen = 1;
	private SubmenuOpenListener submenuOpenListener;
	private OpenChatRequestListener openChatListener;
	public int index;
	private boolean manageMode = false;
	private ManageModeListener manageModeListener;
	private boolean added = false;
	private MessagePool.Listener messagePoolListener;
	private AvatarView avatarView;
	
	private class OnFlingListener extends GestureDetector.SimpleOnGestureListener {
		// Taking the down is what lets the later moves and the fling reach the detector.
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Mostly vertical flings are ignored so the list can still scroll; only horizontal
			// flings faster than VELOCITY switch screens.
			if (Math.abs(velocityY) >= Math.abs(velocityX))
				return false;

			// A leftward fling (negative velocity) opens the send screen and a rightward one opens
			// the menu.
			if (velocityX < -VELOCITY) {
				flingRight();
				return true;
			} else if (velocityX > VELOCITY) {
				flingLeft();
				return true;
			}
			return false;
		}
	}

	public MetacontactView(Context context) {
		super(context);
		unknownContactName = Lang.get(context, R.string.unknownContact);
		loadLayout(context);
		this.gestureDetector = new GestureDetector(new OnFlingListener());
		this.messagePoolListener = new MessagePool.Listener() {
			@Override
			public void onNewUnreadMessages(MessagePool pool) {
				updateUnreadMessages();
			}
			
			@Override
			public void onNoMoreUnreadMessages(MessagePool pool) {
				updateUnreadMessages();
			}
		};
	}

	private void loadLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.contact_send, this);
		inflater.inflate(R.layout.contact_view, this);
		inflater.inflate(R.layout.contact_menu, this);
		
		// The three layouts are inflated in send, contact, menu order, so one showNext() makes the
		// contact screen (child 1) visible, matching currentScreen = 1.
		showNext();

		contactContainer = (ViewGroup) findViewById(R.id.contactContainer);
		menuContainer = (ViewGroup) findViewById(R.id.menuContainer);
		sendContainer = (ViewGroup) findViewById(R.id.sendContainer);

		contactContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!manageMode) {
					// A metacontact with several contacts opens the send screen to pick a
					// protocol; with one it opens the chat directly, and with none the click does
					// nothing.
					Collection<Contact> contacts = metacontact.getContacts();
					if (contacts.size() > 1) {
						flingRight();
					} else if (contacts.size() == 1) {
						tryToOpenChat(contacts.iterator().next());
					}
				} else {
					performManageAction();
				}
			}
		});
		
		contactContainer.setLongClickable(true);
		contactContainer.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!manageMode) {
					flingLeft();
					return true;
				} else {
					return false;
				}
			}
		});
		
		findViewById(R.id.icqIcon).setOnClickListener(new ProtocolIconClickListener("ICQ"));
		findViewById(R.id.jabberIcon).setOnClickListener(new ProtocolIconClickListener("Jabber/XMPP"));
		findViewById(R.id.gtalkIcon).setOnClickListener(new ProtocolIconClickListener("Gtalk"));
		
		menuContainer.findViewById(R.id.mergeIcon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens without a manage-mode listener; otherwise this metacontact is
				// marked as already added when manage mode begins.
				if (manageModeListener != null) {
					manageModeListener.onRequestManageMode(metacontact);
					resetScreen();
					setAdded(true);
				}
			}
		});
		
		menuContainer.findViewById(R.id.deleteIcon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Collection<Contact> contacts = metacontact.getContacts();
				if (contacts.size() == 1) {
					removeContact(contacts.iterator().next());
				} else if (contacts.size() > 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					String[] items = new String[contacts.size()];
					int i = 0;
					for (Contact contact : contacts)
						items[i++] = contact.getNick();
					builder.setTitle(R.string.selectContact);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// toArray() is taken fresh on each click; the index only matches the
							// dialog items if the collection keeps the same iteration order it had
							// when the items were built.
							removeContact((Contact) contacts.toArray()[which]);
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		
		menuContainer.findViewById(R.id.infoIcon).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialogs.makeContactInfoDialog(getContext(), metacontact).show();
				resetScreen();
			}
		});
		
		avatarView = (AvatarView) findViewById(R.id.avatarView);
		avatarView.setStatusStripePosition(1);
	}

	private void removeContact(final Contact contact) {
		AsyncTask<Void, Void, Void> removeContactAsyncTask = new AsyncTask<Void, Void, Void>() {
			private Exception err;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					contact.removeFromAccount();
				} catch (Exception e) {
					err = e;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread; the metacontact is changed only after removal from the
				// account succeeded, otherwise an error dialog is shown and the contact stays.
				if (err == null) {
					metacontact.removeContact(contact);
					metacontact.dispatchChanged();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setCancelable(false);
					builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setTitle(R.string.error);
					builder.setMessage(R.string.couldNotDeleteContact);
					builder.create().show();
				}
			}
		};
		removeContactAsyncTask.execute();
		// Returns to the contact screen at once, without waiting for the background removal to
		// finish.
		resetScreen();
	}

	private void performManageAction() {
		if (manageModeListener != null) {
			if (added)
				manageModeListener.onRemoveMetacontact(metacontact);
			else
				manageModeListener.onAddMetacontact(metacontact);
		}
		// Toggles even when no listener is set, so the icon still reflects the new state.
		added = !added;
		updateUnreadMessages();
		updateManageActionIcon();
	}

	public void setOpenChatListener(OpenChatRequestListener openChatListener) {
		this.openChatListener = openChatListener;
	}

	public void setSubmenuOpenListener(SubmenuOpenListener submenuOpenListener) {
		this.submenuOpenListener = submenuOpenListener;
	}

	public void setManageModeListener(ManageModeListener manageModeListener) {
		this.manageModeListener = manageModeListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Gives the incoming screen at least the contact screen's height so the row does not shrink
	 * while flipping.
	 */
	private void makeSameSize(View src, View dst) {
		dst.setMinimumHeight(src.getHeight());
	}

	public Metacontact getContact() {
		return metacontact;
	}

	@Override
	public void onContactDataChanged(final Contact instance) {
		updateAllViews();
	}

	public void setContact(Metacontact metacontact) {
		resetScreen();

		// Only drops the old listener when the metacontact changes, so calling setContact twice
		// with the same instance does not unregister and then register again.
		if ((this.metacontact != null) && (this.metacontact != metacontact))
			this.metacontact.removeListener(this);

		this.metacontact = metacontact;
		this.metacontact.addListener(this);
		avatarView.setContact(metacontact);
		updateAllViews();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		IMSManager.getInstance().getMessagePool().addListener(messagePoolListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (metacontact != null)
			metacontact.removeListener(this);
		IMSManager.getInstance().getMessagePool().removeListener(messagePoolListener);
	}

	private void updateAllViews() {
		updateStatusBar();
		updateNick();
		updateUnreadMessages();
	}
	
	private void updateManageActionIcon() {
		ImageView imageView = (ImageView) findViewById(R.id.manageAction);
		if (!manageMode) {
			imageView.setVisibility(GONE);
		} else {
			imageView.setVisibility(VISIBLE);
			if (added)
				imageView.setImageResource(R.drawable.delete_button);
			else
				imageView.setImageResource(R.drawable.add_button);
		}
	}

	public void closeSubmenu() {
		if (currentScreen == 2) {
			showPrevious();
			currentScreen = 1;
		} else if (currentScreen == 0) {
			showNext();
			currentScreen = 1;
		}
	}

	private void updateUnreadMessages() {
		final TextView unreadMessagesCount = (TextView) findViewById(R.id.unreadMessages);
		MessagePool messagePool = IMSManager.getInstance().getMessagePool();
		int messages = 0;
		// Sums unread messages over every contact of the metacontact, e.g. 2 and 3 unread shows
		// "5" with the plural counter word.
		for (Contact contact : metacontact.getContacts()) {
			if (messagePool.hasUnreadMessages(contact))
				messages += messagePool.getUnreadMessages(contact).size();
		}
		// In manage mode the counter is hidden, leaving room for the manage action icon.
		if ((messages == 0) || manageMode) {
			unreadMessagesCount.setVisibility(GONE);
		} else {
			unreadMessagesCount.setVisibility(VISIBLE);
			unreadMessagesCount.setText(messages + " "+Lang.get(getContext(), R.string.newCounterOne, R.string.newCounterMany, messages));
		}
	}

	private void updateNick() {
		TextView nickField = (TextView) findViewById(R.id.contactNick);
		List<Contact.ContactData> dataMap = metacontact.getAllContactData();
		String firstName = null;
		String lastName = null;
		String nick = null;
		// If several contacts supply the same field, the last one in the list is used.
		for (Contact.ContactData data : dataMap) {
			switch (data.getType()) {
			case FIRST_NAME:
				firstName = data.getData().toString();
				break;
			case LAST_NAME:
				lastName = data.getData().toString();
				break;
			case NICK:
				nick = data.getData().toString();
				break;
			}
		}
		
		// A full name is shown as "last first" only when both parts are present; otherwise the
		// nick from contact data wins, then the metacontact nick, then a placeholder.
		if ((firstName != null) && (lastName != null)) {
			nickField.setText(lastName + " " + firstName);
		} else if (nick != null) {
			nickField.setText(nick);
		} else {
			if (metacontact.getNick() != null)
				nickField.setText(metacontact.getNick());
			else
				nickField.setText(unknownContactName);
		}
	}

	private void updateStatusBar() {
		if (sendContainer == null)
			return;
		
		boolean icq = false;
		boolean jabber = false;
		boolean gtalk = false;
		
		// A protocol icon is lit if any contact on that service is logged in.
		for (Contact contact : metacontact.getContacts()) {
			IMS ims = contact.getIMS();
			if (ims != null) {
				if (ims.isLoggedIn()) {
					CharSequence imsName = ims.getName();
					if ("ICQ".equals(imsName)) icq = true;
					if ("Jabber/XMPP".equals(imsName)) jabber = true;
					if ("Gtalk".equals(imsName)) gtalk = true;
				}
			}
		}
		
		ImageView icqImage = (ImageView) findViewById(R.id.icqIcon);
		ImageView jabberImage = (ImageView) findViewById(R.id.jabberIcon);
		ImageView gtalkImage = (ImageView) findViewById(R.id.gtalkIcon);

		icqImage.setImageResource(icq ? R.drawable.icq : R.drawable.icq_off);
		jabberImage.setImageResource(jabber ? R.drawable.jabber : R.drawable.jabber_off);
		gtalkImage.setImageResource(gtalk ? R.drawable.gtalk : R.drawable.gtalk_off);
	}

	/**
	 * Only acts from the contact screen; a second fling while a submenu is open does nothing.
	 */
	private void flingLeft() {
		if (currentScreen == 1) {
			makeSameSize(contactContainer, menuContainer);
			setInAnimation(getContext(), android.R.anim.slide_in_left);
			setOutAnimation(getContext(), android.R.anim.slide_out_right);
			showNext();
			currentScreen = 2;
			if (submenuOpenListener != null) {
				submenuOpenListener.onSubmenuOpen(this);
			}
		}
	}

	private void flingRight() {
		if (currentScreen == 1) {
			makeSameSize(contactContainer, sendContainer);
			setInAnimation(getContext(), android.R.anim.slide_in_left);
			setOutAnimation(getContext(), android.R.anim.slide_out_right);
			showPrevious();
			currentScreen = 0;
			if (submenuOpenListener != null) {
				submenuOpenListener.onSubmenuOpen(this);
			}
		}
	}

	/**
	 * Animations are cleared first so the jump back to the contact screen happens without sliding.
	 */
	private void resetScreen() {
		setInAnimation(null);
		setOutAnimation(null);
		if (currentScreen == 2) {
			showPrevious();
			currentScreen = 1;
		} else if (currentScreen == 0) {
			showNext();
			currentScreen = 1;
		}
	}

	public void setManageMode(boolean value) {
		if (manageMode != value) {
			// Leaving manage mode also clears the added flag, so re-entering starts with nothing
			// marked.
			if (!value)
				added = false;
			manageMode = value;
			updateUnreadMessages();
			updateManageActionIcon();
		}
	}
	
	public void setAdded(boolean value) {
		added = value;
		updateUnreadMessages();
		updateManageActionIcon();
	}

	private class ProtocolIconClickListener implements OnClickListener {
		private String serviceName;
		
		private ProtocolIconClickListener(String serviceName) {
			this.serviceName = serviceName;
		}
		
		@Override
		public void onClick(View v) {
			final LinkedList<Contact> contactLinkedList = new LinkedList<Contact>();
			// Only contacts on this service that are logged in can be chatted with; one opens
			// directly, several give a choice dialog, none does nothing.
			for (Iterator<Contact> iterator = metacontact.getContacts().iterator(); iterator.hasNext();) {
				Contact contact = iterator.next();
				if (contact.getIMS() != null && contact.getIMS().getName().equals(serviceName)
						&& contact.getIMS().isLoggedIn())
					contactLinkedList.add(contact);
			}

			
			if (contactLinkedList.size() == 1) {
				tryToOpenChat(contactLinkedList.getFirst());
			} else if (contactLinkedList.size() > 1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				String[] items = new String[contactLinkedList.size()];
				int i = 0;
				for (Contact contact : contactLinkedList)
					items[i++] = contact.getNick();
				
				builder.setTitle(R.string.selectContact);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tryToOpenChat((Contact) contactLinkedList.toArray()[which]);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Closes any open submenu even when no listener is set.
	 */
	public void tryToOpenChat(Contact contact) {
		if (openChatListener != null)
			openChatListener.onRequestOpenChat(contact);
		closeSubmenu();
	}
}
