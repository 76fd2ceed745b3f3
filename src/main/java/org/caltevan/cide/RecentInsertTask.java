/*
 * Saves the current query into the recent table, stamped with the time in milliseconds, but only
 * when the query is non-empty and the search view shows no suggestions.
 */
package org.caltevan.cide;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;

public class RecentInsertTask implements Runnable {

	private final SQLiteDatabase database;
	private final SearchView searchView;
	public String query;

	public RecentInsertTask(SearchView searchView, SQLiteDatabase database) {
		this.searchView = searchView;
		this.database = database;
	}

	@Override
	public void run() {
		if (TextUtils.isEmpty(query))
			return;
		if (searchView.getSuggestionsAdapter().getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put("timestamp", System.currentTimeMillis());
			values.put("string", query);
			// The string column is unique; SQLiteDatabase.insert reports a duplicate by returning
			// -1 rather than throwing.
			database.insert("recent", null, values);
		}
	}

}
