/*
 * Feeds the editor's completion popup: setSourceItems supplies the full candidate list, filter
 * records a popup position and filters by the typed text, and the published results replace the
 * shown items before the popup is moved to that position. Candidates may hold a '↔' separator;
 * such rows use a two-line layout, and braced text in plain rows is tinted with the accent color.
 * When nothing matches, the popup is hidden and, unless clang completion is disabled, the editor's
 * completion is reset.
 */
package org.caltevan.edit;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.caltevan.cide.ClangCompletion;
import org.caltevan.edit.callback.EditorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CompletionAdapter extends BaseAdapter implements Filter.FilterListener, Filterable
{
    private EditorView editor;
	/**
	 * items is what the list shows; it starts as the same empty array as sourceItems and only
	 * changes when results are published.
	 */
	private String[] items = new String[0];
	private String[] sourceItems = items;
    /**
     * Saved by filter and used only when results are published.
     */
    private int pendingPosition;
    /**
     * Set by getFilter and cleared after a result is shown; while false, both filtering steps do
     * nothing.
     */
    private boolean filtering;
    private ForegroundColorSpan errorSpan;

    public CompletionAdapter(EditorView editor)
    {
        this.editor = editor;
    }
    
    public void filter(int position, CharSequence match)
    {
        pendingPosition = position;
        getFilter().filter(match, this);
    }

    public void setSourceItems(String[] items)
	{
		sourceItems = items;
	}

    @Override
    public int getCount()
    {
        return items.length;
    }

    @Override
    public Filter getFilter()
    {
        // Every call arms the flag, including the one made inside filter.
        filtering = true;
		return filterImpl;
	}

	Filter filterImpl = new Filter()
    {
		Comparator<? super String> ignoreCase = new Comparator<String>()
		{
			@Override
			public int compare(String lhs, String rhs)
			{
				return lhs.compareToIgnoreCase(rhs);
			}
		};
			
        @Override
        protected FilterResults performFiltering(CharSequence match)
        {
            // A null result makes publishResults show the whole source list, or hide the popup
            // when that list is empty.
            if (!filtering)
                return null;
            if (match == null)
                return null;
			ArrayList<String> filteredItems = new ArrayList<String>();
			String matchLower = match.toString().toLowerCase();
			for (String item : sourceItems) {
				// Only the text before '↔' is matched; a separator at index 0 leaves the whole
				// item as match text. The test is a case-insensitive substring check, e.g. "Str"
				// matches "toString", but an item exactly equal to the typed text is dropped.
				int arrow = item.indexOf("↔");
				String itemText = arrow > 0 ? item.substring(0, arrow) : item;
				if (itemText.toLowerCase().contains(matchLower) && !itemText.equals(match))
				{
					filteredItems.add(item);
				}
			}
			// Sorting ignores case, so "apple" comes before "Banana".
			if (filteredItems.size() > 1) {
				Collections.sort(filteredItems, ignoreCase);
			}
            FilterResults results = new FilterResults();
            results.count = filteredItems.size();
            results.values = filteredItems.toArray(new String[results.count]);
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            if (!filtering)
                return;
            if (results == null)
            {
				if (sourceItems.length == 0)
				{
					editor.hideCompletion();
					if (!ClangCompletion.clangDisabled)
						editor.resetCompletion();
					return;
				}
				else
				{
					items = sourceItems;
				}
            }
			else if (results.count == 0)
			{
				editor.hideCompletion();
				if (!ClangCompletion.clangDisabled)
					editor.resetCompletion();
				return;
			}
            else
            {
				items = (String[]) results.values;
            }
            notifyDataSetChanged();
            // The popup is only moved here, never opened; a hidden popup stays hidden.
            if (editor.isCompletionVisible())
            {
                editor.showCompletionAt(pendingPosition);
            }
            // The hide branches return before this line, so the flag stays set after them.
            filtering = false;
        }
    };
    
    @Override
    public void onFilterComplete(int count)
    {

    }

    @Override
    public Object getItem(int position)
    {
        return items[position];
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two view types keep recycled rows within one layout: type 0 is single-line, type 1 is
        // the two-line layout for items containing '↔'.
        return 2;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        return items[position].indexOf('↔') == -1 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
		int type = getItemViewType(position);
        int layoutId = type == 0 ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_2;
        if (convertView == null)
        {           
            convertView = LayoutInflater.from(editor.getContext()).inflate(layoutId, parent, false);
			// Two-line rows are tagged with this adapter
			convertView.setTag(type == 0 ? null : this);
        }

		TextView t1 = (TextView) convertView.findViewById(android.R.id.text1);
        CharSequence t1Text = items[position];
        // For a two-part item, a detail containing a newline marks a fix: the first part gains a
        // five-character suffix tinted by errorSpan (starting at length - 5) and the detail goes
        // on line two; otherwise the parts swap, the second becoming the title.
        String[] parts = ((String)t1Text).split("↔");
        if (parts.length > 1)
        {
            TextView t2 = (TextView) convertView.findViewById(android.R.id.text2);
            String t2Text;
            if (parts[1].contains("\n"))
            {
				SpannableString t1Marked = new SpannableString(parts[0] + "(可修复)");
                t1Text = t1Marked;
                if (errorSpan == null)
                    errorSpan = new ForegroundColorSpan(FreeView.accentColors.getDefaultColor());
                t1Marked.setSpan(errorSpan, t1Marked.length() - 5, t1Marked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                t2Text = parts[1];
            }
            else
            {
                t1Text = parts[1];
                // Drops every single quote together with an adjacent '<', '>' or '[', then turns
                // ']' into a space, e.g. "a'[b]'" becomes "ab ".
                t2Text = parts[0].replaceAll("('[<>\\[])|([<>]?')", "").replace(']', ' ');
            }
            t2.setText(t2Text);
        }
        else if (t1Text.toString().indexOf(':') == -1)
        {
            // Mark {...} blocks
            int pos = 0;
            // Text containing ':' is not scanned. Each {...} block is tinted in order; a '{' with
            // no later '}' ends the scan, since indexOf gives -1 and b2 becomes 0. After the first
            // block a new span is made, because setting the same span object again would move it
            // rather than add a second one, so "f({a},{b})" gets two tinted blocks.
            boolean seenFirst = false;
            SpannableString t1Marked;
            for (; ; )
            {
                int b1 = t1Text.toString().indexOf('{', pos);
                if (b1 < 0)
                    break;
                int b2 = t1Text.toString().indexOf('}', b1) + 1;
                if (b2 <= 0)
                    break;
                t1Marked = new SpannableString(t1Text);
                if (errorSpan == null || seenFirst)
                    errorSpan = new ForegroundColorSpan(FreeView.accentColors.getDefaultColor());
                t1Marked.setSpan(errorSpan, b1, b2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                t1Text = t1Marked;
                pos = b2;
                seenFirst = true;
            }
        }
        t1.setText(t1Text);
        return convertView;
    }
}
