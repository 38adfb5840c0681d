/*
 * Remembers a scroll or list position for each (Table kind, bsn, sn) triple. A later insert for
 * the same triple replaces the earlier row, so the latest position wins. Each row carries its
 * write time in ctime, and cleanExpiredData removes rows older than EXPIRE.
 */
package tw.com.lanvotix.android.forum.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

public class LastPositionTable {
	public static final String NAME = "last_position";
	public static final String COL_ID = "_id";
	public static final String COL_TABLE = "which";
	public static final String COL_BSN = "bsn";
	public static final String COL_SN = "sn";
	public static final String COL_POSITION = "position";
	public static final String COL_CTIME = "ctime";
	
	/**
	 * 30 days in milliseconds: 30 * 24 * 60 * 60 * 1000 = 2,592,000,000. The leading cast makes
	 * the whole product long; as an int it would exceed 2,147,483,647.
	 */
	private static final long EXPIRE = (long)30 * 24 * 60 * 60 * 1000;
	private static final String CREATE_TABLE = "CREATE TABLE " + NAME + "("
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_TABLE + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_BSN + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_SN + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_POSITION + " INTEGER NOT NULL DEFAULT 0, "
			+ COL_CTIME + " INTEGER NOT NULL DEFAULT 0, "
			+ "UNIQUE("+ COL_TABLE + ", " + COL_BSN + ", " + COL_SN + ") ON CONFLICT REPLACE)";
	
	/**
	 * getPosition returns this value when no row matches the triple.
	 */
	public static final int NOT_FOUND = -1;
	
	public enum Table {
		/**
		 * Stored in the which column as 1 or 2.
		 */
		C(1), D(2);
		
		private int value;
		
		private Table(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Maps a stored integer back to a constant. Any value other than 1 or 2 gives null.
		 */
		public static final Table valueOf(int value) {
			Table table = null;
			switch(value) {
			case 1:
				table = C;
				break;
			case 2:
				table = D;
				break;
			}
			return table;
		}
	}
	
	public static final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	
	public static final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("bahamut", "forum." + NAME + " upgrade from " + oldVersion + " to " + newVersion);
		db.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(db);
	}
	
	/**
	 * The UNIQUE triple guarantees at most one matching row, so the first row holds the answer.
	 * The table argument must not be null, because getValue is called on it.
	 */
	public static final int getPosition(SqliteHelper sqlite, Table table, long bsn, long sn) {
		int position = NOT_FOUND;
		SQLiteDatabase db = sqlite.getReadableDatabase();
		Cursor cursor = db.query(NAME, new String[]{COL_POSITION}, 
				COL_TABLE + " = ? AND " + COL_BSN + " = ? AND " + COL_SN + " = ?", 
				new String[]{String.valueOf(table.getValue()), String.valueOf(bsn), String.valueOf(sn)},
				null, null, null);
		if(cursor.getCount() != 0) {
			cursor.moveToFirst();
			position = cursor.getInt(0);
		}
		cursor.close();
		return position;
	}
	
	/**
	 * Acts as an upsert on the triple. It also refreshes ctime, so a position written again
	 * restarts its 30-day lifetime.
	 */
	public static final long insert(SqliteHelper sqlite, 
			Table table, long bsn, long sn, int position) {
		ContentValues values = new ContentValues();
		values.put(LastPositionTable.COL_TABLE, table.getValue());
		values.put(LastPositionTable.COL_BSN, bsn);
		values.put(LastPositionTable.COL_SN, sn);
		values.put(LastPositionTable.COL_POSITION, position);
		values.put(LastPositionTable.COL_CTIME, new Date().getTime());
		return sqlite.getWritableDatabase().insert(LastPositionTable.NAME, null, values);
	}
	
	/**
	 * Deletes rows whose ctime is earlier than now minus EXPIRE and returns how many were removed.
	 */
	public static final int cleanExpiredData(SqliteHelper sqlite) {
		SQLiteDatabase db = sqlite.getWritableDatabase();
		return db.delete(LastPositionTable.NAME, 
				LastPositionTable.COL_CTIME + " < ?", 
				new String[]{
					String.valueOf((new Date().getTime() - EXPIRE))
				});
	}
}
