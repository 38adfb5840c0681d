/*
 * Keeps a recent-boards history in SQLite, one row per board bsn. The UNIQUE ON CONFLICT REPLACE
 * rule turns each insert of a revisited board into a replacement with a fresh timestamp. Readers
 * return the newest LIMIT rows. SqliteHelper drives onCreate and onUpgrade.
 */
package tw.com.lanvotix.android.forum.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import tw.com.lanvotix.android.forum.data.Board;

public class BoardHistoryTable {
	
	public static final String NAME = "board_history";
	public static final String COL_ID = "_id";
	public static final String COL_BSN = "bsn";
	public static final String COL_TITLE = "title";
	public static final String COL_BOARD_IMAGE = "board_image";
	public static final String COL_TIMESTAMP = "timestamp";
	
	/**
	 * Not final, and read at every query, so changing it affects later reads. Rows beyond the
	 * limit stay in the table; they are just not returned.
	 */
	public static int LIMIT = 20;
	public static final String[] COLS = {
		COL_ID, COL_BSN, COL_TITLE, COL_BOARD_IMAGE, COL_TIMESTAMP
	};
	
	private static final String CREATE_TABLE = "CREATE TABLE " + NAME + "("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_BSN + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE,"
			+ COL_TITLE + " STRING NOT NULL DEFAULT '',"
			+ COL_BOARD_IMAGE + " STRING NOT NULL DEFAULT '',"
			+ COL_TIMESTAMP + " INTEGER NOT NULL DEFAULT 0)";
	
	public static final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	
	/**
	 * Drops the table and recreates it on any version change, so stored history is lost instead of
	 * migrated.
	 */
	public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("bahamut", "forum." + NAME + " upgrade from " + oldVersion + " to " + newVersion);
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		BoardHistoryTable.onCreate(db);
	}
	
	/**
	 * Board(cursor) reads from columns in COLS order. On an empty table the cursor is already
	 * after the last row, so the loop is skipped and an empty list is returned.
	 */
	public static final ArrayList<Board> getList(SQLiteOpenHelper sqlite) {
		ArrayList<Board> data = new ArrayList<Board>();
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.query(NAME, COLS, null, null, null, null, COL_TIMESTAMP + " DESC", String.valueOf(LIMIT));
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			data.add(new Board(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return data;
	}
	
	/**
	 * The cursor comes back positioned on its first row, and the caller owns it and must close it.
	 */
	public static final Cursor getListCursor(SQLiteOpenHelper sqlite) {
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.query(NAME, COLS, null, null, null, null, COL_TIMESTAMP + " DESC", String.valueOf(LIMIT));
		cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * Stamps the row with the current wall-clock milliseconds, which moves the board to the top of
	 * getList. Returns the new row id, or -1 if the insert fails.
	 */
	public static final long insert(SQLiteOpenHelper sqlite, Board board) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(BoardHistoryTable.COL_BSN, board.bsn);
		values.put(BoardHistoryTable.COL_TITLE, board.title);
		values.put(BoardHistoryTable.COL_BOARD_IMAGE, board.boardImage);
		values.put(BoardHistoryTable.COL_TIMESTAMP, new Date().getTime());
		return db.insert(BoardHistoryTable.NAME, null, values);
	}
	
	/**
	 * Clears the history by dropping and recreating the table, the same way onUpgrade does.
	 */
	public static final void deleteAll(SQLiteOpenHelper sqlite) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + BoardHistoryTable.NAME);
		BoardHistoryTable.onCreate(db);
	}
}
