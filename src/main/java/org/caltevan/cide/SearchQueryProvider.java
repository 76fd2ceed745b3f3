/*
 * Supplies cursors for a filtering adapter. An empty or null constraint returns every row of the
 * table; otherwise it returns the rows whose search column contains the constraint. Both cases use
 * the given ordering.
 */
package org.caltevan.cide;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.FilterQueryProvider;

public class SearchQueryProvider implements FilterQueryProvider{

	private SQLiteDatabase db;
	private final String[] columns;
	private final String table;
	private final String searchColumn;
	private String orderBy;

	public SearchQueryProvider(SQLiteDatabase database, String table, String[] columns, String searchColumn,String orderBy) {
		this.db = database;
		this.table = table;
		this.columns = columns;
		this.searchColumn = searchColumn;
		this.orderBy = orderBy;
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		if (TextUtils.isEmpty(constraint)) {
			return db.query(table, columns, null, null, null, null, orderBy);
		}
		// The constraint is bound as a parameter, but any % or _ inside it still acts as a LIKE
		// wildcard.
		return db.query(table, columns, searchColumn + " like ?", new String[]{"%" + constraint + "%"}, null, null, orderBy);
	}
	
}
