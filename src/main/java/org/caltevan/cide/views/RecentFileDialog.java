/*
 * Lists recently opened files from the "recentFile" table, newest first, with each row showing the
 * path and the time it was last opened, and lets the user narrow the list by typing through
 * SearchQueryProvider. Tapping a row turns the activity's own intent into a VIEW intent for that
 * file and starts it; a file that can no longer be read is deleted from the table instead.
 * onCreateDialog opens the database and the cursor, onShow turns on text filtering, and onDismiss
 * releases the cursor through the adapter.
 */
package org.caltevan.cide.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;

import org.c.ide.R;
import org.caltevan.cide.RecentDb;
import org.caltevan.cide.SearchQueryProvider;

public class RecentFileDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnShowListener {
	private SQLiteDatabase database;
	private Cursor cursor;

	public static void showDialog(Activity activity) {
		new RecentFileDialog().show(activity.getFragmentManager(), "RecentFileDialog");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog instanceof AlertDialog) {
			ListView listView = ((AlertDialog) dialog).getListView();
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof SimpleCursorAdapter) {
				SimpleCursorAdapter cursorAdapter = (SimpleCursorAdapter) adapter;
				// The string conversion column set in onCreateDialog makes this the stored path of
				// the tapped row.
				String path = cursorAdapter.convertToString((Cursor) cursorAdapter.getItem(which)).toString();
				Log.d("RecentFileDialog", "now cursor is: " + path);
				// The activity's current intent is changed in place, so whatever else it carries
				// goes along.
				Intent intent = getActivity().getIntent();
				intent.setAction(Intent.ACTION_VIEW);
				File file = new File(path);
				if (file.canRead()) {
					intent.setData(Uri.fromFile(file));
					getActivity().startActivity(intent);
				} else {
					database.delete("recentFile", "string=?", new String[]{path});
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		database = RecentDb.getDatabase(getActivity());
		// Every row, newest timestamp first.
		cursor = database.query("recentFile", new String[]{"_id", "string", "timestamp"}, null, null, null, null, "timestamp desc");
		int idPosition = cursor.getColumnIndex("_id");
		int stringPosition = cursor.getColumnIndex("string");
		// This loop leaves the cursor past the last row, which does no harm because the adapter
		// moves it to each row it draws.
		while (cursor.moveToNext()) {
			Log.d("RecentFileDialog", cursor.getInt(idPosition) + " : " + cursor.getString(stringPosition));
		}
		// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter register a content observer on the
		// cursor.
		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, cursor, new String[]{"string"}, new int[]{android.R.id.text1}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {
			// Column index read from the first cursor; the filter provider is given the same
			// column list.
			int timestampColumn = RecentFileDialog.this.cursor.getColumnIndexOrThrow("timestamp");

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// super.getView has already moved the cursor to this row, so the timestamp read
				// belongs to it.
				long time = getCursor().getLong(timestampColumn);
				String timestamp = DateUtils.formatDateTime(parent.getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
				TextView textView = (TextView) view.findViewById(android.R.id.text2);
				textView.setText(RecentFileDialog.this.getString(R.string.last_open) + " " + timestamp);
				textView.setEnabled(false);
				textView.setGravity(Gravity.END);
				return view;
			}
		};
		// Makes convertToString return the path column, which onClick and text filtering both use.
		cursorAdapter.setStringConversionColumn(cursor.getColumnIndexOrThrow("string"));
		// Typed text runs a new query on the "string" column with the same columns and order.
		cursorAdapter.setFilterQueryProvider(new SearchQueryProvider(database, "recentFile", new String[]{"_id", "string", "timestamp"}, "string", "timestamp desc"));
		Dialog dialog = new AlertDialog.Builder(getActivity()).setAdapter(cursorAdapter, this).create();
		Window window = dialog.getWindow();
		if (window != null) {
			// Pinned to the top of the screen: at the start edge in landscape, stretched across
			// the width otherwise.
			window.setGravity(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Gravity.TOP | Gravity.START : Gravity.TOP | Gravity.FILL_HORIZONTAL);
		}
		dialog.setOnShowListener(this);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Closes the cursor the list shows, the first query's or a filter's.
		if (dialog instanceof AlertDialog)
			((SimpleCursorAdapter) ((AlertDialog) dialog).getListView().getAdapter()).changeCursor(null);
	}

	@Override
	public void onShow(DialogInterface dialog) {
		// The dialog's list view is in place once it is shown, so filtering is enabled here.
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).getListView().setTextFilterEnabled(true);
		}
	}
}
