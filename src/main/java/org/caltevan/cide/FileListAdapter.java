/*
 * Completes file paths typed into a text field. The filter resolves the typed text against
 * basePath and, when the directory part differs from the cached currentDir, lists that directory
 * into entries. It then keeps the entries whose names contain the last path segment, ignoring
 * case. publishResults installs that subset as files, which the view and getItem read; getItem
 * gives paths relative to basePath when relative is set.
 */
package org.caltevan.cide;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseAdapter implements Filterable {
    private String basePath;
    private boolean relative;
    private File defaultRoot;

    private FileListAdapter(String base, File defaultRoot, boolean relative) {
        basePath = base;
        this.defaultRoot = defaultRoot;
        this.relative = relative;
    }

    public static FileListAdapter create(String base, File defaultRoot, boolean relative) {
        return new FileListAdapter(base, defaultRoot, relative);
    }

    private File[] entries;
    private String currentDir;
    private File[] files;

    {
        // files starts empty, so the list shows nothing until a filter pass publishes.
        currentDir = null;
        files = entries = new File[0];
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int position) {
        // For example, basePath "/p" and file "/p/src/a.c" give "src/a.c"; other paths come back
        // whole.
        String file = files[position].toString();
        if (!relative) {
            return file;
        }
        if (!TextUtils.isEmpty(basePath) && file.length() > basePath.length() && file.startsWith(basePath)) {
            return file.substring(basePath.length() + 1);
        }
        return file;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup root) {
        if (view == null) {
            view = View.inflate(root.getContext(), android.R.layout.simple_list_item_1, null);
        }
        TextView text = view.findViewById(android.R.id.text1);
        text.setText(files[pos].getName());
        return view;
    }

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Relative input is anchored: with basePath "/p", "src/ma" becomes "/p/src/ma", and
            // without a basePath it becomes "/src/ma". Empty or null input skips listing and
            // reuses the last entries.
            if (!TextUtils.isEmpty(constraint)) {
                String input = constraint.toString();
                if (!input.startsWith(File.separator)) {
                    if (!TextUtils.isEmpty(basePath)) {
                        input = basePath + File.separator + input;
                    } else {
                        input = File.separator + input;
                    }
                }
                // The directory is everything before the last separator: "/p/src/ma" gives
                // "/p/src", and "/ma" gives an empty path.
                int sep = input.lastIndexOf(File.separator);
                String path;
                if (sep < 0) {
                    path = "";
                } else {
                    path = input.substring(0, sep);
                }
                // The directory is listed only when it changes, so typing within one folder just
                // refilters entries.
                if (!path.equals(currentDir)) {
                    currentDir = path;
                    File[] allFiles = new File[0];
                    // An empty path lists the first filesystem root. If that yields nothing, a
                    // fixed set is offered instead: defaultRoot, the system directory and external
                    // storage, plus "/sdcard" when storage is not named "sdcard".
                    if (TextUtils.isEmpty(path)) {
                        allFiles = File.listRoots();
                        if (allFiles.length > 0) {
                            allFiles = allFiles[0].listFiles();
                        }
                        if (allFiles == null || allFiles.length == 0) {
                            File storage = Environment.getExternalStorageDirectory();
                            allFiles = new File[storage.getName().equals("sdcard") ? 3 : 4];
                            allFiles[0] = defaultRoot;
                            allFiles[1] = Environment.getRootDirectory();
                            allFiles[2] = storage;
                            if (allFiles.length == 4) {
                                allFiles[3] = new File("/sdcard");
                            }
                        }
                    } else {
                        File dir = new File(path);
                        if (dir.isDirectory() && dir.canRead()) {
                            allFiles = dir.listFiles();
                        }
                    }
                    // listFiles returns null on failure, and an unreadable directory leaves the
                    // empty array, so entries becomes empty rather than null.
                    if (allFiles == null) {
                        allFiles = new File[0];
                    }
                    entries = allFiles;
                    notifyDataSetChanged();
                    for (File f : allFiles) {
                        Log.v("FileFound", "listRoots: " + f.toString());
                    }
                }
            }

            // The pattern is the raw constraint's text after its last separator, lowercased:
            // "src/Ma" gives "ma". A null constraint gives an empty pattern.
            String pattern;
            if (constraint == null) {
                pattern = "";
            } else {
                int start = constraint.toString().lastIndexOf(File.separator);
                start++;

                pattern = constraint.toString().substring(start).toLowerCase();
            }

            FilterResults results = new FilterResults();
            File[] matches;
            // An empty pattern, as when the input ends in a separator, shows the whole listing.
            if (TextUtils.isEmpty(pattern)) {
                matches = entries;
                results.count = entries.length;
            } else {
                ArrayList<File> filteredList = new ArrayList<File>();
                for (File file : entries) {
                    String lowerName = file.getName().toLowerCase();
                    if (lowerName.contains(pattern)) {
                        filteredList.add(file);
                    }
                }
                results.count = filteredList.size();
                matches = filteredList.toArray(new File[results.count]);
            }
            results.values = matches;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // files changes only here, so getCount, getItem and getView read the last published
            // result.
            if (results.values instanceof File[]) {
                files = (File[]) results.values;
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public Filter getFilter() {
        return filter;
    }
}
