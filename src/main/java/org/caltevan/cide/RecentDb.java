/*
 * Lazily builds one shared SQLite helper for a database with two tables, recent and recentFile,
 * each holding unique strings with a timestamp, and returns a writable handle from it. close
 * releases the helper, so the next getDatabase call creates a fresh one.
 */
package org.caltevan.cide;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecentDb {

	private static SQLiteOpenHelper helper;

	public static SQLiteDatabase getDatabase(Context context) {
		if (helper == null) {
			// Schema version 7; on an upgrade, onUpgrade drops both tables, discarding stored
			// entries, before recreating them.
			helper = new SQLiteOpenHelper(context, "findString", null, 7) {

				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("create table recent "
							+ "(_id integer primary key autoincrement, "
							+ "string text unique not null,"
							+ "timestamp timestamp not null"
							+ ");");
					db.execSQL("create table recentFile "
							+ "(_id integer primary key autoincrement, "
							+ "string text unique not null,"
							+ "timestamp timestamp not null"
							+ ");");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion,
						int newVersion) {
					db.execSQL("DROP TABLE IF EXISTS recent");
					db.execSQL("DROP TABLE IF EXISTS recentFile");
					onCreate(db);
				}

			};
		}
		return helper.getWritableDatabase();
	}

	public static void close() {
		if (helper != null)
			helper.close();
		helper = null;
	}

}
