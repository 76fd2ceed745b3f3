/*
 * Filterable list adapter over strings that shows the items whose text after the last '↔' contains
 * the typed text, ignoring case. items holds the full set and visibleItems the shown subset. A
 * counter raised by getFilter limits how many filter passes may publish.
 */
package org.caltevan.cide;

import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public abstract class StringListAdapter extends BaseAdapter implements Filterable {
    private String[] items;
    private String[] visibleItems;

    public StringListAdapter(List<String> list) {
        // The list is copied into an array, whereas the array constructor shares the given array.
        items = list.toArray(new String[list.size()]);
        visibleItems = items;
    }

    public StringListAdapter(String[] list) {
        items = list;
        visibleItems = list;
    }

    /**
     * Only items changes; visibleItems keeps its old contents until the next published filter
     * pass.
     */
    public void setItems(String[] list) {
        items = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return visibleItems.length;
    }

    @Override
    public Object getItem(int position) {
        return visibleItems[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Each getFilter call allows one pass; once the passes asked for have been published,
            // later passes through the same filter object do nothing until getFilter is called
            // again.
            if (filtering == 0) {
                return null;
            }
            // A null constraint yields null results, which publishResults turns back into the full
            // items.
            if (constraint == null) {
                return null;
            }
            ArrayList<String> filteredList = new ArrayList<String>();
            String pattern = constraint.toString().toLowerCase();
            for (String item : items) {
                // Only the part after the last '↔' is matched: "int↔main" matches "ai". Without a
                // '↔', start is -1 and the whole string is used.
                int start = item.lastIndexOf('↔');
                String lowerName = item.substring(start + 1).toLowerCase();
                if (lowerName.contains(pattern)) {
                    filteredList.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.count = filteredList.size();
            results.values = filteredList.toArray(new String[results.count]);
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (filtering > 0) {
                if (results == null) {
                    visibleItems = items;
                } else {
                    visibleItems = (String[]) results.values;
                }
                notifyDataSetChanged();
                filtering--;
            }
        }
    };

    private int filtering;

    @Override
    public Filter getFilter() {
        filtering++;
        return filter;
    }
}
