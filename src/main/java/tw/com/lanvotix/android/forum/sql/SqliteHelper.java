/*
 * Shared SQLiteOpenHelper for forum.db at schema version 5, handed out through getInstance.
 * Creating the database creates all four tables. Any version change calls each table's onUpgrade,
 * which drops and recreates that table, so every stored row is lost.
 */
package tw.com.lanvotix.android.forum.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "forum.db";
	private static final int DB_VERSION = 5;
	private static SqliteHelper instance = null;
	
	/**
	 * Wraps the application context so the shared helper holds no Activity.
	 */
	public static final synchronized SqliteHelper getInstance(Context context) {
		if(instance == null) {
			instance = new SqliteHelper(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Closes the open database and clears the field, so the next getInstance builds a fresh
	 * helper.
	 */
	public static void destroy() {
		if(instance != null) {
			instance.close();
			instance = null;
		}
	}
	
	public SqliteHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		BoardHistoryTable.onCreate(db);
		SaveForLaterTable.onCreate(db);
		ReadHistoryTable.onCreate(db);
		LastPositionTable.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		BoardHistoryTable.onUpgrade(db, oldVersion, newVersion);
		SaveForLaterTable.onUpgrade(db, oldVersion, newVersion);
		ReadHistoryTable.onUpgrade(db, oldVersion, newVersion);
		LastPositionTable.onUpgrade(db, oldVersion, newVersion);
	}
}
