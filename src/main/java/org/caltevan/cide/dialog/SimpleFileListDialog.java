/*
 * A docked dialog lists files for a path given in its arguments, with a text box that filters the
 * list. Without an external storage directory it shows plain strings, which a DirectoryListTask
 * fills later through onStrings. Otherwise a FileAdapter browses the path and /system/fonts and
 * reports changes through onFileChanged. When this dialog receives a click on a readable .ttf
 * file, it starts MainActivity to load that file as a new font.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.c.ide.Callbacks;
import org.c.ide.R;
import org.caltevan.cide.MainActivity;
import org.caltevan.cide.StringListAdapter;
import org.caltevan.cide.filesystem.DirectoryListTask;
import org.caltevan.cide.views.FileAdapter;
import org.caltevan.cide.views.FileCallback;

public class SimpleFileListDialog extends DialogFragment
		implements TextWatcher, AdapterView.OnItemClickListener, Callbacks.StringArrayCallback, FileCallback {


	public static void showDialog(Activity context, String path) {

		DialogFragment dialog = new SimpleFileListDialog();
		Bundle bundle = new Bundle(1);
		bundle.putString("path", path);
		dialog.setArguments(bundle);
		dialog.show(context.getFragmentManager(), "SimpleFileListDialog");
	}

	/**
	 * Read from the arguments in onCreateDialog before the adapter is built, because the adapter's
	 * rows strip it from the text they display.
	 */
	private String path;
	private BaseAdapter listAdapter;


	@Override
	public void onFileChanged(File file) {
		final View view = getDialog().findViewById(R.id.list);
		if (view instanceof ListView) {
			((ListView) view).clearChoices();
		}
	}


	@Override
	public void onRefresh() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String item = parent.getItemAtPosition(position).toString();
		File file = new File(item);
		// Only readable regular files whose names end in lowercase ".ttf" are opened; directories
		// and other files are ignored.
		if (item.endsWith(".ttf") && file.isFile() && file.canRead()) {
			Intent intent = new Intent("action.NEW_FONT", Uri.fromFile(file), getActivity(), MainActivity.class);

			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onStrings(String[] strings) {
		ListView view = (ListView) getDialog().findViewById(R.id.list);
		if (null != view) {
			ListAdapter adapter = view.getAdapter();
			if (adapter instanceof StringListAdapter) {
				((StringListAdapter) adapter).setItems(strings);
				// After new items arrive, the current filter text is applied again, so the
				// refreshed list still respects what the user typed.
				Editable editable = ((EditText) getDialog().findViewById(R.id.filterText)).getText();
				afterTextChanged(editable);
			}
		}

	}


	/**
	 * Filtering happens once, in afterTextChanged, so the earlier text callbacks do nothing.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Window win = dialog.getWindow();
		if (win != null) {
			// The feature is requested before setContentView below. In landscape the window docks
			// at the end edge; otherwise it spans the bottom.
			win.requestFeature(Window.FEATURE_NO_TITLE);
			win.setGravity(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
					Gravity.END : Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
		}
		path = getArguments().getString("path");

		dialog.setContentView(R.layout.half_list_view);
		// With no external storage directory, the string adapter is chosen, and it fills only once
		// DirectoryListTask delivers. Otherwise a FileAdapter is chosen; the chained setters
		// return it as an adapter that receives this dialog's click and file callbacks.
		listAdapter = Environment.getExternalStorageDirectory() == null ?
				new StringListAdapter(new String[0]) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						if (convertView == null) {
							convertView = View.inflate(getActivity(), android.R.layout.simple_list_item_1, null);
						}
						TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
						// Every occurrence of path is cut out, so path "/a" and item "/a/b.ttf"
						// show as "/b.ttf".
						String txt = getItem(position).toString().replace(path, "");
						text1.setText(txt);
						text1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
						text1.setLines(1);
						text1.setSingleLine(true);
						return convertView;
					}
				} : new FileAdapter(new File(path), new File("/system/fonts")) {
			@Override
			public int getViewTypeCount() {
				// Two view types keep recycled rows apart. Type 1, regular .ttf files, uses the
				// activated layout so the chosen row is highlighted; type 0 covers everything
				// else.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				Object item = getItem(position);
				if (item instanceof File) {
					File file = (File) item;
					if (file.isFile() && file.getName().endsWith(".ttf")) {

						return 1;
					}

				}

				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				boolean isFontFile = 1 == getItemViewType(position);
				if (convertView == null) {
					convertView = View.inflate(getActivity(), isFontFile ?
							android.R.layout.simple_list_item_activated_1 : android.R.layout.simple_list_item_1, null);
				}
				TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
				Object item = getItem(position);
				String txt = item instanceof File ? ((File) item).getName() : item.toString().replace(path, "");
				// The parent entry ".." also shows the adapter's current directory, for example
				// ".. (/a/b)".
				if (item instanceof File && "..".equals(txt)) {
					txt += " (" + getCurrentPath() + ")";
				}
				text1.setText(txt);
				text1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				text1.setLines(1);
				text1.setSingleLine(true);
				return convertView;
			}
		}.setItemClickListener(this).setFileCallback(this);


		ListView list = (ListView) dialog.findViewById(R.id.list);
		list.setAdapter(listAdapter);
		// Single choice lets the list mark one row, which is the state onFileChanged clears.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// An adapter that handles its own clicks receives them; otherwise this dialog's
		// onItemClick does.
		if (listAdapter instanceof AdapterView.OnItemClickListener) {
			list.setOnItemClickListener((AdapterView.OnItemClickListener) listAdapter);
		} else {
			list.setOnItemClickListener(this);
		}
		EditText editText = (EditText) dialog.findViewById(R.id.filterText);
		editText.addTextChangedListener(this);
		// Only the string adapter needs the background listing, and only when a path was given.
		if (listAdapter instanceof StringListAdapter && !TextUtils.isEmpty(path)) {
			new DirectoryListTask(this).execute(path);
		}

		return dialog;
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}


	@Override
	public void afterTextChanged(Editable s) {
		final View view = getDialog().findViewById(R.id.list);
		if (view instanceof ListView) {
			final ListView list = (ListView) view;
			final ListAdapter adapter = list.getAdapter();
			if (adapter instanceof Filterable) {
				final Filter filter = ((Filterable) adapter).getFilter();
				String filterText = s.toString().trim();
				// Blank text is passed to the filter as null rather than as an empty string.
				filter.filter(filterText.length() == 0 ? null : filterText);
			}
		}
	}
}
