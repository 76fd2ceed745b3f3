/*
 * Builds a reorderable list screen: it queries the recentFile table newest first, but the
 * RecyclerView ends up backed by the items list of placeholder texts. An ItemTouchHelper lets the
 * user drag rows up or down after a long press and swipe them right to delete them. Three buttons
 * routed to takeCount insert, remove or move rows at fixed positions. Each change to items is
 * paired with the matching adapter notify call so the view animates it and its count stays in
 * step.
 */
package org.c.ide;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.caltevan.cide.RecentDb;

public class RecentActivity extends AppCompatActivity implements RecyclerView.OnItemTouchListener
{
	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;
	// The placeholder rows' texts, which the buttons, swipes and drags change with the list.
	private final List<String> items = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent);
		// Selects the _ID and string columns ordered by timestamp descending;
		// getColumnIndexOrThrow throws IllegalArgumentException if the string column is absent.
		Cursor cursor = RecentDb.getDatabase(this).query("recentFile", new String[]{android.provider.BaseColumns._ID, "string"}, null, null, null, null, "timestamp desc");
		recyclerView = (RecyclerView) findViewById(R.id.recent_list);
		int columnIndex = cursor.getColumnIndexOrThrow("string");

		adapter = new CursorAdapter(cursor, columnIndex);
		// This replaces the cursor adapter just built, so the list shows 100 placeholder rows
		// rather than database rows, and the cursor is closed.
		cursor.close();
		// Rows are labelled "Item 0" through "Item 99".
		for (int i = 0; i < 100; i++)
			items.add("Item " + i);
		adapter = new RecyclerView.Adapter()
		{

			@Override
			public int getItemCount()
			{
				return items.size();
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
			{
				TextView textView=(TextView)holder.itemView.findViewById(android.R.id.text1);
				textView.setText(items.get(position));
			}

			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				View view=View.inflate(parent.getContext(),R.layout.simple_list_item,null);
				ViewGroup.MarginLayoutParams layoutParams=new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				// The margins are 4 pixels on each side, and the params are set here because
				// inflating with a null parent drops any from the XML root.
				layoutParams.setMargins(4,4,4,4);
				view.setLayoutParams(layoutParams);
				RecyclerView.ViewHolder holder=new RecyclerView.ViewHolder(view){};
				holder.setIsRecyclable(true);
				return holder;
			}
		};
		recyclerView.setAdapter(adapter);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// setHasFixedSize tells RecyclerView that item changes don't alter its own size, so
		// inserts and removals don't force it to re-measure itself.
		recyclerView.setHasFixedSize(true);

		new android.support.v7.widget.helper.ItemTouchHelper(new android.support.v7.widget.helper.ItemTouchHelper.Callback()
				{

					@Override
					public boolean isItemViewSwipeEnabled()
					{
						return true;
					}

					@Override
					public boolean isLongPressDragEnabled()
					{
						return true;
					}

					@Override
					public int getMovementFlags(RecyclerView view, RecyclerView.ViewHolder holder)
					{
						// drag up/down, swipe right
						return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.RIGHT);
					}

					@Override
					public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
					{
						super.onSelectedChanged(viewHolder,actionState);
					}


					@Override
					public boolean onMove(RecyclerView view, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
					{
						// Accepting every target lets a drag pass over any row; the actual
						// reordering of items happens in onMoved, which runs after each accepted
						// move.
						return true;
					}

					@Override
					public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
					{
						// getAdapterPosition gives the row's current place even after earlier
						// drags, and removing from items before notifying keeps getItemCount
						// consistent with the removal notice.
						int position = viewHolder.getAdapterPosition();
						items.remove(position);
						adapter.notifyItemRemoved(position);
					}

					@Override
					public void onMoved(RecyclerView view, RecyclerView.ViewHolder source, int fromPosition, RecyclerView.ViewHolder target, int toPosition, int x, int y)
					{
						super.onMoved(view, source, fromPosition, target, toPosition, x, y);
						// Removing and then inserting shifts the rows in between; moving from 2 to
						// 5 in [a,b,c,d,e,f] gives [a,b,d,e,f] after the removal and [a,b,d,e,f,c]
						// after the insert at 5.
						items.add(toPosition, items.remove(fromPosition));
						adapter.notifyItemMoved(fromPosition, toPosition);
					}

					@Override
					public void clearView(RecyclerView view, RecyclerView.ViewHolder viewHolder)
					{
						super.clearView(view,viewHolder);
					}

				}).attachToRecyclerView(recyclerView);
		// This listener never intercepts, so touches still reach the rows and the ItemTouchHelper.
		recyclerView.addOnItemTouchListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event)
	{
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent event)
	{
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
	}

	/**
	 * Receives the pressed view, and only the three button ids change anything. Each case indexes
	 * position 4 or 5, so the second and third need at least 6 rows, or items throws
	 * IndexOutOfBoundsException.
	 */
	public void takeCount(View view)
	{
		switch (view.getId())
		{
			case R.id.button:
				items.add(4, "New item");
				adapter.notifyItemInserted(4);
				break;
			case R.id.button2:
				items.remove(5);
				adapter.notifyItemRemoved(5);
				break;
			case R.id.button3:
				// Swaps rows 4 and 5: with the initial list, "Item 5" moves above "Item 4", and
				// notifyItemMoved(5, 4) reports the same move.
				items.add(4, items.remove(5));
				adapter.notifyItemMoved(5, 4);
				break;
		}
	}


}
