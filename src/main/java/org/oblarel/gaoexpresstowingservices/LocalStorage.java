package org.oblarel.gaoexpresstowingservices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind the page's localStorage bridge: one helper for the process, one table of
 * key (_id) and value.
 */
public class LocalStorage extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "local_storage.db";
	private static final int DATABASE_VERSION = 1;

	private static LocalStorage instance;

	/**
	 * Synchronized so two callers can't each build a helper. The application context is kept so
	 * the static field never holds an activity.
	 */
	public static synchronized LocalStorage getInstance(Context context) {
		if (instance == null) {
			instance = new LocalStorage(context.getApplicationContext());
		}
		return instance;
	}

	private LocalStorage(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is the primary key, so each key has at most one row.
		db.execSQL("CREATE TABLE local_storage_table (_id TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
