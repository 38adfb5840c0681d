/*
 * Stores topics the user saved for later, one row per (bsn, snA, type). Lists come back newest
 * first by the time of saving. Rows can be removed for a whole topic or by _id values, and has()
 * checks one specific type. SqliteHelper creates the table, and every upgrade drops and recreates
 * it.
 */
package tw.com.lanvotix.android.forum.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import tw.com.lanvotix.android.forum.data.SaveForLaterTopic;

public class SaveForLaterTable {
	
	public static final String NAME = "save_for_later";
	public static final String COL_ID = "_id";
	public static final String COL_BSN = "bsn";
	public static final String COL_SNA = "snA";
	public static final String COL_TYPE = "type";
	public static final String COL_TITLE = "title";
	public static final String COL_BOARD_TITLE = "board_title";
	public static final String COL_TIMESTAMP = "timestamp";
	
	/**
	 * The unique triple lets the same topic be saved once for each type. Saving it again with the
	 * same type replaces the row.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE " + NAME + " ("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_BSN + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_SNA + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_TYPE + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_TITLE + " STRING NOT NULL DEFAULT '', "
			+ COL_BOARD_TITLE + " STRING NOT NULL DEFAULT '', "
			+ COL_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, "
			+ "UNIQUE(" + COL_BSN + ", " + COL_SNA + ", " + COL_TYPE + ") ON CONFLICT REPLACE)";
	
	private static final String[] COLS = {
		COL_ID, COL_BSN, COL_SNA, COL_TYPE, COL_TITLE, COL_BOARD_TITLE, COL_TIMESTAMP
	};
	
	public static final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	
	public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("bahamut", "forum." + NAME + " upgrade from " + oldVersion + " to " + newVersion);
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		SaveForLaterTable.onCreate(db);
	}
	
	/**
	 * SaveForLaterTopic(cursor) reads columns in COLS order. An empty table gives an empty list
	 * because the cursor starts after the last row.
	 */
	public static final ArrayList<SaveForLaterTopic> getList(SQLiteOpenHelper sqlite) {
		ArrayList<SaveForLaterTopic> data = new ArrayList<SaveForLaterTopic>();
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.query(NAME, COLS, null, null, null, null, COL_TIMESTAMP + " DESC");
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			data.add(new SaveForLaterTopic(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return data;
	}
	
	/**
	 * Returned already positioned on its first row; the caller must close it.
	 */
	public static final Cursor getListCursor(SQLiteOpenHelper sqlite) {
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.query(NAME, COLS, null, null, null, null, COL_TIMESTAMP + " DESC");
		cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * The new timestamp moves a re-saved topic to the top of the list. Returns the row id, or -1
	 * on failure.
	 */
	public static final long insert(SQLiteOpenHelper sqlite, SaveForLaterTopic topic) {
		ContentValues values = new ContentValues();
		values.put(SaveForLaterTable.COL_BSN, topic.bsn);
		values.put(SaveForLaterTable.COL_SNA, topic.snA);
		values.put(SaveForLaterTable.COL_TYPE, topic.type.getValue());
		values.put(SaveForLaterTable.COL_TITLE, topic.title);
		values.put(SaveForLaterTable.COL_BOARD_TITLE, topic.boardTitle);
		values.put(SaveForLaterTable.COL_TIMESTAMP, new Date().getTime());
		return sqlite.getWritableDatabase().insert(SaveForLaterTable.NAME, null, values);
	}
	
	/**
	 * Matches on bsn and snA only, so rows of every type for that topic are removed. Returns the
	 * number of deleted rows.
	 */
	public static final int delete(SQLiteOpenHelper sqlite, SaveForLaterTopic topic) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		return db.delete(SaveForLaterTable.NAME, 
				SaveForLaterTable.COL_BSN + " = ? AND " + SaveForLaterTable.COL_SNA + " = ?", 
				new String[]{
					String.valueOf(topic.bsn), 
					String.valueOf(topic.snA)
				});
	}
	
	/**
	 * For ids {4, 9, 12}, qm grows to ",?,?,?" and the substring drops the leading comma, giving
	 * "IN (?,?,?)" with args "4", "9", "12". An empty array returns 0 without opening the
	 * database.
	 */
	public static final int delete(SQLiteOpenHelper sqlite, long[] ids) {
		int deleted = 0;
		if(ids.length != 0) {
			String[] args = new String[ids.length];
			// one "?" placeholder per id
			String qm = "";
			for(int i = 0; i < ids.length; i++) {
				args[i] = String.valueOf(ids[i]);
				qm += ",?";
			}
			qm = qm.substring(1);
			SQLiteDatabase db = sqlite.getWritableDatabase();
			deleted = db.delete(NAME, COL_ID + " IN (" + qm + ")", args);
		}
		return deleted;
	}
	
	/**
	 * The unique triple allows at most one matching row, so a count of 1 means the topic is saved
	 * with that type.
	 */
	public static final boolean has(SQLiteOpenHelper sqlite, long bsn, long snA, SaveForLaterTopic.Type type) {
		boolean has = false;
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.query(NAME, COLS, 
				COL_BSN + " = ? AND " + COL_SNA + " = ? AND " + COL_TYPE + " = ?", 
				new String[]{String.valueOf(bsn), String.valueOf(snA), String.valueOf(type.getValue())}, 
				null, null, null);
		has = cursor.getCount() == 1;
		cursor.close();
		return has;
	}
}
