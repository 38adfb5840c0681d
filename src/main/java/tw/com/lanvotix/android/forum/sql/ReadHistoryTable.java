/*
 * Records which topics, keyed by (bsn, snA), were read, together with a caller-supplied timestamp.
 * Only one row exists per topic, so a new insert overwrites the old timestamp. has() matches the
 * timestamp as well, so a topic counts as read only at the exact timestamp stored. Rows older than
 * 30 days by ctime are removed by cleanExpiredData.
 */
package tw.com.lanvotix.android.forum.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

public class ReadHistoryTable {
	
	public static final String NAME = "read_history";
	public static final String COL_ID = "_id";
	public static final String COL_BSN = "bsn";
	public static final String COL_SNA = "snA";
	public static final String COL_TIMESTAMP = "timestamp";
	public static final String COL_CTIME = "ctime";
	
	/**
	 * 30 days in milliseconds; see the same constant in LastPositionTable.
	 */
	private static final long EXPIRE = (long)30 * 24 * 60 * 60 * 1000;
	private static final String CREATE_TABLE = "CREATE TABLE " + NAME + "("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_BSN + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_SNA + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_CTIME + " INTEGER NOT NULL DEFAULT 0, "
			+ "UNIQUE(" + COL_BSN + ", " + COL_SNA + ") ON CONFLICT REPLACE)";
	
	public static final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	
	public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("bahamut", "forum." + NAME + " upgrade from " + oldVersion + " to " + newVersion);
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);
	}
	
	/**
	 * timestamp is the caller's value and is compared by has(); ctime is the write time and is
	 * used only for expiry.
	 */
	public static final long insert(SQLiteOpenHelper sqlite, long bsn, long snA, long timestamp) {
		ContentValues values = new ContentValues();
		values.put(ReadHistoryTable.COL_BSN, bsn);
		values.put(ReadHistoryTable.COL_SNA, snA);
		values.put(ReadHistoryTable.COL_TIMESTAMP, timestamp);
		values.put(ReadHistoryTable.COL_CTIME, new Date().getTime());
		return sqlite.getWritableDatabase().insert(ReadHistoryTable.NAME, null, values);
	}
	
	/**
	 * UNIQUE(bsn, snA) allows at most one row, so a count of 1 means present. For example, if 100
	 * was stored and has() is called with 200, it returns false.
	 */
	public static final boolean has(SQLiteOpenHelper sqlite, long bsn, long snA, long timestamp) {
		boolean has = false;
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.query(NAME, new String[]{COL_ID}, 
				COL_BSN + " = ? AND " + COL_SNA + " = ? AND " + COL_TIMESTAMP + " = ?", 
				new String[]{String.valueOf(bsn), String.valueOf(snA), String.valueOf(timestamp)},
				null, null, null);
		has = cursor.getCount() == 1;
		cursor.close();
		return has;
	}
	
	/**
	 * Removes rows written more than EXPIRE ago and returns how many were deleted.
	 */
	public static final int cleanExpiredData(SqliteHelper sqlite) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		return db.delete(ReadHistoryTable.NAME, 
				ReadHistoryTable.COL_CTIME + " < ?", 
				new String[]{
					String.valueOf((new Date().getTime() - EXPIRE))
				});
	}
}
