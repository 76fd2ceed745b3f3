/*
 * A full-width dialog at the top of the screen lists strings passed in its arguments. Tapping one
 * sends its text as a "path" extra back to the hosting activity and closes the dialog. showDialog
 * packs the list and a filterable flag into the arguments, and onCreateView reads them to pick the
 * row layout and to decide whether the filter box shows. Typing in that box runs the adapter's
 * filter after each edit, and a long press only logs the view tree.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.c.ide.R;
import org.caltevan.cide.StringListAdapter;

public class NavigationDialog extends DialogFragment
		implements DialogInterface.OnShowListener,
		TextWatcher, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {


	/**
	 * Reuses the activity's own intent and changes it: its action is replaced, the path extra is
	 * added, and the activity is started with it.
	 */
	public static void openFileLocation(Activity activity, String path) {
		final Intent intent = activity.getIntent();
		intent.setAction("action.FILE_LOCATION");
		Log.d(TAG, "go before :" + path);
		intent.putExtra("path", path);
		activity.startActivity(intent);
	}


	/**
	 * An empty list shows nothing and returns.
	 */
	public static void showDialog(Activity context, ArrayList<String> items, boolean filterList) {
		if (items.size() == 0)
			return;
		DialogFragment dialog = new NavigationDialog();
		final int ARGUMENT_NUMBER = 1;

		Bundle bundle = new Bundle(ARGUMENT_NUMBER);
		bundle.putStringArrayList("item", items);
		bundle.putBoolean("filterable", filterList);
		dialog.setArguments(bundle);
		dialog.show(context.getFragmentManager(), TAG);
	}


	private boolean filterable;


	/**
	 * Logs each view's class and layout size depth first, indenting children two more spaces per
	 * level.
	 */
	private static void logViewTree(View view, String prefix) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		Log.v(TAG, prefix + "view: " + view.getClass().getName() + ": " + (lp == null ? "null" : lp.width + " , " + lp.height));
		if (view instanceof ViewGroup) {
			ViewGroup vd = (ViewGroup) view;
			final int n = vd.getChildCount();
			for (int i = 0; i < n; i++)
				logViewTree(vd.getChildAt(i), prefix + "  ");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		String path = item.toString();
		openFileLocation(getActivity(), path);
		dismiss();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		view.getRootView();
		logViewTree(view.getRootView(), "");
		// Returning true consumes the long press, so no click follows it.
		return true;
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.v(TAG, "onTextChanged" + s);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// setStyle has to run before super.onCreateDialog builds the dialog, or the no-title style
		// would not apply.
		setStyle(STYLE_NO_TITLE, 0);


		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Window win = dialog.getWindow();
		if (win != null) {
			// Stretches the window across the screen and pins it to the top; adjust-resize shrinks
			// it when the keyboard opens, so the list and the filter box stay visible.
			win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			win.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP);
			win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		}
		return dialog;
	}


	@Override
	public void onShow(DialogInterface dialogInterface) {
		final View view = getView();
		Log.d(TAG, "view: " + view);
		if (view == null)
			return;
		// Widens the dialog's root view to match its parent after the dialog appears.
		final View parent = view.getRootView();
		final ViewGroup.LayoutParams params = parent.getLayoutParams();
		params.width=ViewGroup.LayoutParams.MATCH_PARENT;
		parent.setLayoutParams(params);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ArrayList<String> items = getArguments().getStringArrayList("item");
		final StringListAdapter adapter = new StringListAdapter(items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(
							getActivity(),
							filterable ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_2,
							null);
				}
				TextView text = convertView.findViewById(android.R.id.text1);
				String txt = getItem(position).toString();
				Log.v(TAG, txt);
				int end = txt.lastIndexOf('\u2194');
				if (filterable) {
					txt = txt.substring(end + 1);
					// The greedy pattern swaps everything up to the last "/gcc/" for "<gcc>", so
					// "/x/gcc/include/stdio.h" becomes "<gcc>include/stdio.h".
					text.setText(txt.replaceAll(".+/gcc/", "<gcc>"));
					text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					text.setLines(1);
					text.setSingleLine(true);
				} else if (end >= 0) {
					TextView text2 = convertView.findViewById(android.R.id.text2);
					String description = txt.substring(0, end);
					Log.v(TAG, "code: " + description);

					// The text before the separator is split on ": "; the last piece becomes the
					// main line and the first the subtitle, so "main.c: 12: foo" shows "foo" over
					// "main.c".
					String[] parts = description.split(": ");
					text.setText(parts[parts.length - 1]);
					text2.setText(parts[0]);
				}
				return convertView;
			}
		};


		// The dialog already exists here, because onCreateDialog runs before onCreateView, so the
		// show listener can be attached.
		getDialog().setOnShowListener(this);
		View v = inflater.inflate(R.layout.listview, container);
		ListView list = v.findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		EditText editText = v.findViewById(R.id.filterText);
		// getView reads filterable when rows are laid out, which happens after this method
		// returns, so setting it here still selects the right row layout.
		filterable = getArguments().getBoolean("filterable", false);
		if (filterable) {
			editText.addTextChangedListener(this);
		} else {
			editText.setVisibility(View.GONE);

		}
		return v;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		Log.v(TAG, "beforeTextChanged" + s);
	}


	@Override
	public void afterTextChanged(Editable s) {
		Log.v(TAG, "afterTextChanged: " + s);
		final View view = getDialog().findViewById(R.id.list);
		if (view instanceof ListView) {
			final ListView list = (ListView) view;
			final ListAdapter adapter = list.getAdapter();
			if (adapter instanceof Filterable) {
				final Filter filter = ((Filterable) adapter).getFilter();
				String filterText = s.toString().trim();
				// Blank or whitespace-only text is passed to the filter as null rather than as an
				// empty string.
				filter.filter(filterText.length() == 0 ? null : filterText);
			}
		}
	}

	private final static String TAG = "NavigationDialog";


}
