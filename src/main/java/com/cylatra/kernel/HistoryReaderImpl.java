/*
 * Reads the chat history between two contacts backward from a given time. It merges two
 * newest-first cursors into one stream of ChatEvents: one over messages the pair exchanged, one
 * over status changes of either contact. The constructor resolves each contact's users row id from
 * the shared cache, then from the database, inserting a row if needed, and only then opens both
 * cursors. Callers poll hasMoreEvents and nextEvent and must release everything with close, which
 * also runs on a chat-closed notification. Stored text is decrypted with the application
 * Encryptor.
 */
package com.cylatra.kernel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cylatra.app.Application;
import com.cylatra.auth.Encryptor;

import java.util.TreeMap;

public class HistoryReaderImpl implements HistoryReader, ChatManager.Listener {
	/**
	 * Set only when the matching cursor returned rows at construction; it guards reads from that
	 * cursor.
	 */
	private boolean messages = false;
	private boolean status = false;
	private HistoryDbHelper historyDbHelper;
	private SQLiteDatabase db;
	private Cursor cursorMessage;
	private Cursor cursorStatus;
	private static TreeMap<String, Integer> cash;
	private long time;
	private Contact contact_1;
	private Contact contact_2;
	private Integer id_contact_1;
	private Integer id_contact_2;

	public HistoryReaderImpl(Context context, long time, Contact contact_1, Contact contact_2) {
		this.historyDbHelper = new HistoryDbHelper(context);
		db = historyDbHelper.getReadableDatabase();
		this.time = time;
		this.contact_1 = contact_1;
		this.contact_2 = contact_2;

		cash = HistoryDbHelper.getCash();
		this.initID();
		this.initCursors();

	}

	@Override
	public ChatEvent nextEvent() {
		ChatEvent chatEvent = null;
		Encryptor encryptor = Application.instance().getEncryptor();
		String messages = "";
		long timeMessage = 0;
		long timeStatus = 0;

		// Column 1 is the time in both queries, and an exhausted or empty cursor leaves its time
		// at 0. Example: with the next message at 500 and the next status at 700, the status comes
		// first; a tie goes to the message.
		if (this.messages)
			if (!cursorMessage.isAfterLast())
				timeMessage = cursorMessage.getLong(1);
		if (this.status)
			if (!cursorStatus.isAfterLast())
				timeStatus = cursorStatus.getLong(1);

		// если время сообщения =>
		if (timeMessage >= timeStatus) {
			if (this.messages)
				if (!cursorMessage.isAfterLast()) {
					// Column 0 holds the encrypted body and columns 2 and 3 the sender and
					// receiver ids. The sending contact is passed to Message first. If no branch
					// matches, the cursor still advances and null is returned.
					messages = new String(encryptor.decrypt(cursorMessage.getBlob(0)));
					// first condition
					if (contact_1.isUser() && cursorMessage.getInt(2) == id_contact_1)
						chatEvent = ChatEvent.getChatEvent(new Message(messages, contact_1, contact_2));
					else if (contact_1.isUser() && cursorMessage.getInt(3) == id_contact_1)
						chatEvent = ChatEvent.getChatEvent(new Message(messages, contact_2, contact_1));
					else if (contact_2.isUser() && cursorMessage.getInt(2) == id_contact_2)
						chatEvent = ChatEvent.getChatEvent(new Message(messages, contact_2, contact_1));
					else if (contact_2.isUser() && cursorMessage.getInt(3) == id_contact_2)
						chatEvent = ChatEvent.getChatEvent(new Message(messages, contact_1, contact_2));
					cursorMessage.moveToNext();
					if (chatEvent != null) {
						chatEvent.setTime(timeMessage);
						chatEvent.setFromHistory(true);
					}

				}
		} else if (this.status) {
			if (!cursorStatus.isAfterLast()) {
				// Each status row becomes an ONLINE status carrying the decrypted text, typed as
				// user or companion by whose id the row has.
				String status = new String(encryptor.decrypt(cursorStatus.getBlob(0)));
				Status newStatus = new Status(Status.Type.ONLINE, status);
				if (contact_1.isUser() && cursorStatus.getInt(2) == id_contact_1)
					chatEvent = new ChatEvent(ChatEvent.Type.USER_STATUS_CHANGE, newStatus);
				else if (!contact_1.isUser() && cursorStatus.getInt(2) == id_contact_1)
					chatEvent = new ChatEvent(ChatEvent.Type.COMPANION_STATUS_CHANGE, newStatus);
				else if (contact_2.isUser() && cursorStatus.getInt(2) == id_contact_2)
					chatEvent = new ChatEvent(ChatEvent.Type.USER_STATUS_CHANGE, newStatus);
				else if (!contact_2.isUser() && cursorStatus.getInt(2) == id_contact_2)
					chatEvent = new ChatEvent(ChatEvent.Type.COMPANION_STATUS_CHANGE, newStatus);
				cursorStatus.moveToNext();
				if (chatEvent != null) {
					chatEvent.setTime(timeStatus);
					chatEvent.setFromHistory(true);
				}
			}
		}
		return chatEvent;

	}

	private void initID() {

		// Only the cache lookup holds the lock. The database search and insert that follow run
		// outside it, and only newly inserted rows are added to the cache.
		synchronized (HistoryDbHelper.getCash()) {
			this.id_contact_1 = cash.get(contact_1.getUID());
			this.id_contact_2 = cash.get(contact_2.getUID());
		}

		// заполнение id если его нет в cash
		if (this.id_contact_1 == null) {
			if (this.searchContact(contact_1))
				this.id_contact_1 = this.getIdContact(contact_1);
			else {
				this.addContact(contact_1);
				this.id_contact_1 = this.getIdContact(contact_1);
			}
		}
		if (id_contact_2 == null) {
			if (this.searchContact(contact_2))
				id_contact_2 = this.getIdContact(contact_2);
			else {
				this.addContact(contact_2);
				id_contact_2 = this.getIdContact(contact_2);
			}
		}
	}

	/**
	 * Both queries keep rows strictly older than time, newest first. A message must go from one
	 * contact of the pair to the other, in either direction, while a status row may belong to
	 * either contact. A cursor is moved to its first row only if it has rows.
	 */
	private void initCursors() {
		// init for Cursor Status
		String[] columnStatus = new String[] { HistoryDbHelper.STATUS_TEXT, HistoryDbHelper.STATUS_TIME,
				HistoryDbHelper.STATUS_USER_ID };
		// init for Cursor Message
		String[] columnMessage = new String[] { HistoryDbHelper.MESSAGE_TEXT, HistoryDbHelper.MESSAGE_TIME,
				HistoryDbHelper.MESSAGE_FROM_USER_ID, HistoryDbHelper.MESSAGE_TO_USER_ID };
		// "where" for sql request
		String fromDateStatus = HistoryDbHelper.STATUS_TIME + " < " + this.time;
		String fromDateMessage = HistoryDbHelper.MESSAGE_TIME + " < " + this.time;
		// orderBy for Cursor Status
		String orderByStatus = HistoryDbHelper.STATUS_TIME + " desc";
		// orderBy for Cursor Message
		String orderByMessage = HistoryDbHelper.MESSAGE_TIME + " desc";

		fromDateStatus += " and (" + "(" + HistoryDbHelper.STATUS_USER_ID + " = " + this.id_contact_1 + " or "
				+ HistoryDbHelper.STATUS_USER_ID + " = " + this.id_contact_2 + ")" + ")";

		fromDateMessage += " and (" + "(" + HistoryDbHelper.MESSAGE_FROM_USER_ID + " = " + this.id_contact_2 + " and "
				+ HistoryDbHelper.MESSAGE_TO_USER_ID + " = " + this.id_contact_1 + ") or " + "("
				+ HistoryDbHelper.MESSAGE_TO_USER_ID + " = " + this.id_contact_2 + " and "
				+ HistoryDbHelper.MESSAGE_FROM_USER_ID + " = " + this.id_contact_1 + ")" + ")";
		cursorStatus = db.query(HistoryDbHelper.STATUS_TABLE, columnStatus, fromDateStatus, null, null, null,
				orderByStatus);
		cursorMessage = db.query(HistoryDbHelper.MESSAGE_TABLE, columnMessage, fromDateMessage, null, null, null,
				orderByMessage);

		if (cursorMessage.getCount() > 0) {
			messages = true;
			cursorMessage.moveToFirst();
		}
		if (cursorStatus.getCount() > 0) {
			status = true;
			cursorStatus.moveToFirst();
		}
	}

	private void addContact(Contact contact) {

		ContentValues cv = new ContentValues();
		if (!this.searchContact(contact)) {
			cv.put(HistoryDbHelper.USERS_UIN, contact.getUID());
			// db.insert returns the new row id, or -1 on failure, and the value is narrowed to int
			// before it is cached.
			Integer id = (int) db.insert(HistoryDbHelper.USERS_TABLE, null, cv);
			// dobavlen v cash
			synchronized (HistoryDbHelper.getCash()) {
				cash.put(contact.getUID(), id);
			}
		}
	}

	private boolean searchContact(Contact contact) {
		String[] columns = new String[] { "uin" };
		String selection = HistoryDbHelper.USERS_UIN + " = ?";
		String[] selectionArgs = new String[] { String.valueOf(contact.getUID()) };
		Cursor resultContact = db.query(HistoryDbHelper.USERS_TABLE, columns, selection, selectionArgs, null, null,
				null);
		boolean result;
		// нет такого контакта в базе
		if (resultContact.getCount() == 0) {
			resultContact.close();
			result = false;

		} else {
			resultContact.close();
			result = true;
		}
		return result;

	}

	/**
	 * Returns -1 when no users row has the contact's UID; if several rows match, the first one
	 * returned is used.
	 */
	private int getIdContact(Contact contact) {

		String[] columns = new String[] { "_id" };
		String selection = HistoryDbHelper.USERS_UIN + " = ?";
		String[] selectionArgs = new String[] { String.valueOf(contact.getUID()) };
		Cursor resultContact = db.query(HistoryDbHelper.USERS_TABLE, columns, selection, selectionArgs, null, null,
				null);
		int idContact = -1;
		resultContact.moveToFirst();
		if (resultContact.getCount() > 0) {
			idContact = resultContact.getInt(0);
		}
		resultContact.close();
		return idContact;
	}

	@Override
	public void onChatOpened(Chat chat) {

	}

	@Override
	public void onChatClosed(Chat chat) {
		// The chat argument is not consulted, so any close notification releases this reader's
		// cursors and database.
		this.close();
	}

	@Override
	public void onChatSelected(Chat chat) {

	}

	@Override
	public boolean hasMoreEvents() {
		// Android reports an empty cursor as after-last, so with no rows in either query this
		// returns false.
		if (!cursorMessage.isAfterLast() || !cursorStatus.isAfterLast()) {
			return true;
		} else
			return false;
	}

	@Override
	public void close() {
		// The cursors are closed before the database and the helper they came from.
		cursorMessage.close();
		cursorStatus.close();
		db.close();
		historyDbHelper.close();

	}
}
