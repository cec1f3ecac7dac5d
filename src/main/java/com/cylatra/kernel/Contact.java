/*
 * Base class for a contact of an IMS account. It holds the id, nick, status, avatar, a list of
 * typed profile entries and a flag saying whether the contact is the user. It notifies listeners
 * of changes either directly or through a Handler. Subclasses supply removal from the account and
 * message sending.
 */
package com.cylatra.kernel;

import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.cylatra.util.EventDispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class Contact extends EventDispatcher<Contact.Listener> implements ContactDataProvider {
	
	private String uid;
	private IMS ims;
	private String nick;
	/**
	 * A new contact starts offline until a status is set.
	 */
	private Status status = new Status(Status.Type.OFFLINE);
	private List<ContactData> allMetadata = new ArrayList<ContactData>();
	private boolean isUser;
	private Drawable avatar;

	{
		uid = null;
	}

	public String getNick() {
		return nick;
	}
	
	public void setNick(String nick){
		this.nick = nick;
	}

	public Status getStatus() {
		return status;
	}
	
	public void setStatus(Status status){
		this.status = status;
	}

	public String getUID() {
		return uid;
	}

	/**
	 * Write-once: only the first non-null id is kept, and later calls are ignored.
	 */
	public void setUID(String uid) {
		if (this.uid == null)
			if (uid != null)
				this.uid = uid;
	}
	
	public IMS getIMS() {
		return ims;
	}

	/**
	 * Same write-once rule as setUID: only the first non-null IMS sticks.
	 */
	public void setIms(IMS ims) {
		if (this.ims == null)
			if (ims != null)
				this.ims = ims;
	}

	public abstract void removeFromAccount();

	public abstract void sendMessage(Message message);
	
	@Override
	public List<ContactData> getAllContactData() {
		return allMetadata;
	}
	
	@Override
	public Drawable getAvatar() {
		return avatar;
	}

	public void setAvatar(Drawable drawable) {
		avatar = drawable;
	}

	
	public boolean isUser() {
		return isUser;
	}
	
	public void setUser(boolean isUser){
		this.isUser = isUser;
	}


	public void dispatchChanged() {
		for (Listener l : getListeners())
			l.onContactDataChanged(this);
	}

	public boolean readyToChat() {
		return (getIMS() != null && getIMS().isLoggedIn()) ? true : false;
	}

	/**
	 * Posts the notification so that listeners run on the handler's thread instead of the
	 * caller's.
	 */
	public void dispatchChanged(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dispatchChanged();
			}
		});
	}

	/**
	 * Profile entries come before the nick field. With first name Ann and last name Lee the result
	 * is "Lee Ann". With only a first name it falls through to a NICK entry, then getNick(), then
	 * def. A later entry of the same type overwrites an earlier one.
	 */
	public String getBestName(String def) {
		String firstName = null;
		String lastName = null;
		String nick = null;
		List<ContactData> data = getAllContactData();
		if(data!=null && !data.isEmpty()){
			for(ContactData dt:data){
				switch (dt.getType()){
				case FIRST_NAME:
					firstName = dt.getData().toString();
					break;
				case LAST_NAME:
					lastName = dt.getData().toString();
					break;
				case NICK:
					nick = dt.getData().toString();
					break;
				default:
					break;
				}
			}
		}
		if(firstName!=null && lastName!=null) return lastName+" "+firstName;
		else if(nick!=null) return nick;
		else if(getNick()!=null) return getNick();
		else if(def!=null) return def;
		else return null;
	}
	
	public static class ContactData {
		private ContactDataType type;
		private Object data;

		public ContactData(ContactDataType type, Object data) {
			this.type = type;
			this.data = data;
		}

		public ContactDataType getType() {
			return type;
		}

		public Object getData() {
			return data;
		}

		/**
		 * Two entries are equal when both type and data are equal; any other kind of object falls
		 * back to identity comparison.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof ContactData) {
				ContactData cdata = (ContactData) o;
				return cdata.getType().equals(getType()) && cdata.getData().equals(getData());
			}
			return super.equals(o);
		}
	}

	public static enum ContactDataType {
		NICK,
		EMAIL,
		FIRST_NAME,
		LAST_NAME,
		PHONE_NO
	}

	public static interface Listener {
		void onContactDataChanged(Contact contact);
	}

}
