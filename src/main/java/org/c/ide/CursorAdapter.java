/*
 * Shows one column of a database cursor as a RecyclerView list, one row per cursor row, with that
 * column's text placed in the item layout's text1 view.
 */
package org.c.ide;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class CursorAdapter extends RecyclerView.Adapter {


	private final Cursor cursor;
	private final int columnIndex;
	public CursorAdapter(Cursor cursor, int columnIndex) {
		this.cursor = cursor;
		this.columnIndex = columnIndex;
	}

	@Override
	public int getItemCount() {
		return cursor.getCount();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder view, final int position){

		TextView textView = (TextView) view.itemView.findViewById(android.R.id.text1);
		// One cursor serves all rows, so it is moved to the bound position before each read, and
		// it must stay open while the adapter is attached.
		cursor.moveToPosition(position);
		android.util.Log.v("RecyclerViewAdapter",cursor.getString(columnIndex));
		textView.setText(cursor.getString(columnIndex));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType){
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Inflating with a null parent means the root layout params from the item XML are not
		// applied.
		View view = inflater.inflate(R.layout.simple_list_item, null);
	    return new RecyclerView.ViewHolder(view){};
	}


}
