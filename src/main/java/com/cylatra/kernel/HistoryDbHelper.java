/*
 * Creates the SQLite history schema at version 1. Users get autoincrement ids, messages link
 * sender and receiver ids to a blob body and a time, and status rows hold a user id, blob text and
 * a time. It also owns a static map from contact UID to users row id, shared by every reader.
 */
package com.cylatra.kernel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.TreeMap;

public class HistoryDbHelper extends SQLiteOpenHelper {

	public static final String MESSAGE_TABLE = "messages";
	public static final String MESSAGE_FROM_USER_ID = "from_user_id";
	public static final String MESSAGE_TO_USER_ID = "to_user_id";
	public static final String MESSAGE_TEXT = "message";
	public static final String MESSAGE_TIME = "time";

	public static final String USERS_TABLE = "users";
	public static final String USERS_UIN = "uin";

	public static final String STATUS_TABLE = "status";
	public static final String STATUS_USER_ID = "user_id";
	public static final String STATUS_TEXT = "text_status";
	public static final String STATUS_TIME = "time";

	public static final String DB_NAME = "history";

	/**
	 * Shared by all instances; HistoryReaderImpl synchronizes on it when it reads or writes
	 * entries.
	 */
	private static TreeMap<String, Integer> cash = new TreeMap<String, Integer>();


	public HistoryDbHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// user tab
		db.execSQL("create table " + USERS_TABLE + " (_id integer primary key autoincrement, " + USERS_UIN
				+ " text" + ");");
		// message tab
		db.execSQL("create table " + MESSAGE_TABLE + " (" + MESSAGE_FROM_USER_ID + " integer, " + MESSAGE_TO_USER_ID
				+ " integer, " + MESSAGE_TEXT + " blob, " + MESSAGE_TIME + " integer)");
		// status tab
		db.execSQL("create table " + STATUS_TABLE + "(" + STATUS_USER_ID + " integer, " + STATUS_TEXT + " blob, "
				+ STATUS_TIME + " integer)");

	}

	/**
	 * With the schema at version 1 this does nothing, so raising the version would leave existing
	 * tables unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static TreeMap<String, Integer> getCash() {
		return cash;
	}

}
