package org.c.ide;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.e;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.aj;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.caltevan.cide.RecentDb;

public class RecentActivity extends e implements RecyclerView.m
{
	private RecyclerView recyclerView;
	private RecyclerView.a_2 adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent);
		// Newest entries first, by the timestamp column.
		Cursor cursor = RecentDb.getDatabase(this).query("recentFile", new String[]{android.provider.BaseColumns._ID, "string"}, null, null, null, null, "timestamp desc");
		recyclerView = (RecyclerView) findViewById(R.id.recent_list);
		// Throws if the query result lacks the "string" column.
		int column_index = cursor.getColumnIndexOrThrow("string");

		adapter = new CursorAdapter(cursor, column_index);
		// This replaces the cursor adapter just built, so the list shows 100 placeholder rows
		// rather than database rows.
		adapter = new RecyclerView.a_2()
		{

			@Override
			public int a()
			{
				return 100;
			}

			@Override
			public void a(RecyclerView.w holder, int position)
			{
				TextView textView=(TextView)holder.a.findViewById(android.R.id.text1);
				textView.setText("Item "+position);
			}

			@Override
			public RecyclerView.w b(ViewGroup parent, int viewType)
			{
				View view=View.inflate(parent.getContext(),R.layout.simple_list_item,null);
				ViewGroup.MarginLayoutParams layoutParams=new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				// Margins are raw pixels, not density-scaled.
				layoutParams.setMargins(4,4,4,4);
				view.setLayoutParams(layoutParams);
				RecyclerView.w holder=new RecyclerView.w(view){};
				holder.a(true);
				return holder;
			}
		};
		recyclerView.setAdapter(adapter);
		recyclerView.setItemAnimator(new aj());
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		new android.support.v7.widget.a.a_2(new android.support.v7.widget.a.a_2.a_3()
				{

					@Override
					public boolean b()
					{
						return true;
					}

					@Override
					public boolean a()
					{
						return true;
					}

					@Override
					public int a(RecyclerView view, RecyclerView.w holder)
					{
						// drag up/down, swipe right
						return b(3, 8);
					}

					@Override
					public void b(RecyclerView.w viewHolder, int actionState)
					{
						super.b(viewHolder,actionState);
					}


					@Override
					public boolean b(RecyclerView view, RecyclerView.w source, RecyclerView.w target)
					{
						// Every move is accepted; the position change is reported through the
						// moved callback below.
						return true;
					}

					@Override
					public void a(RecyclerView.w viewHolder, int direction)
					{
						// A swiped row is dropped from the adapter by its current position.
						adapter.d(viewHolder.e());
					}

					@Override
					public void a(RecyclerView view, RecyclerView.w source, int fromPosition, RecyclerView.w target, int toPosition, int x, int y)
					{
						super.a(view, source, fromPosition, target, toPosition, x, y);
						adapter.a(fromPosition, toPosition);
					}

					@Override
					public void d(RecyclerView view, RecyclerView.w viewHolder)
					{
						super.d(view,viewHolder);
					}

				}).a(recyclerView);
		// This activity also listens for item touches but never intercepts them.
		recyclerView.a(this);
	}

	@Override
	public boolean a(RecyclerView view, MotionEvent event)
	{
		return false;
	}

	@Override
	public void b(RecyclerView view, MotionEvent event)
	{
	}

	@Override
	public void a(boolean disallowIntercept)
	{
	}

	/**
	 * Fixed positions 4 and 5 assume the list has at least six rows.
	 */
	public void takeCount(View view)
	{
		switch (view.getId())
		{
			case R.id.button:
				adapter.c(4);
				break;
			case R.id.button2:
				adapter.d(5);
				break;
			case R.id.button3:
				adapter.a(5, 4);
				break;
		}
	}


}
