/*
 * Backs an in-place editor for a list of key/value snippet pairs. At most one row is selected at a
 * time; it is drawn with an edit layout while the others use a read-only two-line layout. The list
 * is kept non-empty, with a blank pair as a placeholder, and a blank pair is dropped on commit or
 * cancel only while others remain. The toolbar items add, ok, cancel and delete are enabled to
 * match whether a row is selected, and taps, long presses and menu clicks move between browsing
 * and editing.
 */
package org.caltevan.cide.snippet;

import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.c.ide.R;
import org.caltevan.common.PairList;

public class SnippetAdapter extends BaseAdapter implements
		Toolbar.OnMenuItemClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/**
	 * The last list view passed to getView; commitEdit reads the edit fields from it, and menu
	 * clicks are ignored until it is set.
	 */
	private ViewGroup parent;
	/**
	 * -1 means no row is being edited; any other value indexes snippets.pairs and picks the row
	 * that gets the edit layout.
	 */
	private int selectedPosition = -1;
	private final PairList snippets;
	private Menu menu;

	public SnippetAdapter(PairList snippets, Menu menu) {
		this.snippets = snippets;
		this.menu = menu;
		// An empty list gets one blank pair, so there is always a row to tap.
		if (snippets.pairs.size() == 0) {
			snippets.pairs.add(new PairList.Pair("", ""));
		}
		// All four actions start disabled, including add, which is enabled only once
		// setSelectedPosition(-1) runs.
		menu.findItem(R.id.snippet_cancel).setEnabled(false);
		menu.findItem(R.id.snippet_add).setEnabled(false);
		menu.findItem(R.id.snippet_ok).setEnabled(false);
		menu.findItem(R.id.snippet_delete).setEnabled(false);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		if (position == -1) {
			menu.findItem(R.id.snippet_cancel).setEnabled(false);
			menu.findItem(R.id.snippet_add).setEnabled(true);
			menu.findItem(R.id.snippet_ok).setEnabled(false);
			menu.findItem(R.id.snippet_delete).setEnabled(false);
		} else {
			menu.findItem(R.id.snippet_cancel).setEnabled(true);
			menu.findItem(R.id.snippet_add).setEnabled(false);
			menu.findItem(R.id.snippet_ok).setEnabled(true);
			menu.findItem(R.id.snippet_delete).setEnabled(true);
		}
	}

	/**
	 * With ok true, copies the edit fields into the selected pair, or removes the pair if both
	 * fields are empty; with ok false, removes the selected pair only if it is still blank.
	 * Neither path removes the last remaining pair. selectedPosition must be a valid index.
	 */
	public void commitEdit(boolean ok) {
		if (ok) {
			ViewGroup editView = parent
					.findViewById(R.id.edit_snippet_panel);
			// If the edit row is not among parent's children, nothing is saved.
			if (editView == null)
				return;
			TextView text1 = editView
					.findViewById(android.R.id.text1);
			TextView text2 = editView
					.findViewById(android.R.id.text2);
			String key = text1.getText().toString();
			String value = text2.getText().toString();
			if (TextUtils.isEmpty(key) && TextUtils.isEmpty(value)
					&& snippets.pairs.size() > 1)
				snippets.pairs.remove(selectedPosition);
			else {
				snippets.pairs.get(selectedPosition).key = key;
				snippets.pairs.get(selectedPosition).value = value;
			}
		} else if (TextUtils.isEmpty(snippets.pairs.get(selectedPosition).key)
				&& TextUtils.isEmpty(snippets.pairs.get(selectedPosition).value)
				&& snippets.pairs.size() > 1)
			snippets.pairs.remove(selectedPosition);
	}

	/**
	 * Reuses the first blank pair, if there is one, as the row to edit instead of adding another,
	 * and returns whether one was found.
	 */
	public boolean selectEmptyItem() {
		for (int i = 0; i < snippets.pairs.size(); i++) {
			PairList.Pair entry = snippets.pairs.get(i);
			if (TextUtils.isEmpty(entry.key)
					&& TextUtils.isEmpty(entry.value)) {
				setSelectedPosition(i);
				notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (parent == null)
			return true;
		if (selectedPosition == -1) {
			if (item.getItemId() == R.id.snippet_add) {
				if (selectEmptyItem())
					return true;
				// The new pair is appended, so its index equals the size before the add; with 3
				// pairs, the new row is selected at index 3.
				setSelectedPosition(snippets.pairs.size());
				snippets.pairs.add(new PairList.Pair("", ""));
			} else
				return true;
		} else {
			// Whatever the action, editing ends afterwards through setSelectedPosition(-1).
			switch (item.getItemId()) {
			case R.id.snippet_cancel:
				commitEdit(false);
				break;
			case R.id.snippet_delete:
				// Delete keeps the list non-empty: a lone pair is blanked instead of removed.
				if (snippets.pairs.size() > 1) {
					snippets.pairs.remove(selectedPosition);
				} else {
					snippets.pairs.get(selectedPosition).key = "";
					snippets.pairs.get(selectedPosition).value = "";
				}
				break;
			case R.id.snippet_ok:
				commitEdit(true);
				break;
			}
			setSelectedPosition(-1);
		}
		notifyDataSetChanged();
		return true;
	}

	@Override
	public int getCount() {
		return snippets.pairs.size();
	}

	@Override
	public Object getItem(int position) {
		return snippets.pairs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types keep recycled views apart: type 1 is only the selected row's edit layout
		// and type 0 is every other row, matching getViewTypeCount.
		return position == selectedPosition ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.parent = parent;
		if (convertView == null) {
			switch (getItemViewType(position)) {
			case 0:
				convertView = View.inflate(parent.getContext(),
						android.R.layout.simple_list_item_2, null);
				convertView.findViewById(android.R.id.text2).setEnabled(false);
				break;
			case 1:
				convertView = View.inflate(parent.getContext(),
						R.layout.edit_list_item_2, null);
				break;
			}
		}
		// A blank key on an unselected row shows hint texts; the row being edited shows its real
		// values, even when they are empty.
		String key = snippets.pairs.get(position).key;
		if (TextUtils.isEmpty(key) && position != selectedPosition) {
			key = parent.getContext().getString(R.string.click_to_edit);
			((TextView) convertView.findViewById(android.R.id.text2))
					.setText(R.string.long_click_add_item);
		} else
			((TextView) convertView.findViewById(android.R.id.text2))
					.setText(snippets.pairs.get(position).value);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(key);
		if (position == selectedPosition) {
			// Focuses the key field so typing goes into the row that was just selected.
			convertView.findViewById(android.R.id.text1).requestFocusFromTouch();
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the row being edited only refocuses it. Tapping another row while editing saves
		// and ends editing without selecting the tapped row; when nothing is being edited, the
		// tapped row is selected.
		if (selectedPosition == position) {
			view.requestFocusFromTouch();
			return;
		}
		if (selectedPosition != -1) {
			commitEdit(true);
			setSelectedPosition(-1);
		} else {
			setSelectedPosition(position);
		}
		notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press while editing is not consumed, so the list handles it in the usual way.
		if (selectedPosition != -1)
			return false;
		if (selectEmptyItem()) {
			return true;
		}
		// Selects the index just after the pressed row, capped at the list size, and then inserts
		// a blank pair there. A long press on row 1 of 3 inserts and selects index 2.
		setSelectedPosition(Math.min(position + 1, snippets.pairs.size()));
		snippets.pairs.add(selectedPosition,
				new PairList.Pair("", ""));
		notifyDataSetChanged();
		return true;
	}
}
