/*
 * Backs a file browser list that shows one directory, narrows it by name, opens folders and files,
 * and renames an entry in place. navigateTo starts a FileLoader thread that lists the directory
 * and posts the result to the main thread, where onLoaded replaces both the full listing and the
 * visible rows. The name filter narrows the visible rows from the full listing, and an empty query
 * restores it. setFileList shows a given list with parent paths as subtitles instead.
 * renamePosition marks the one row drawn as an edit box; onEditorAction turns its text into a
 * confirmation Snackbar whose action runs a RenameListener.
 */
package org.caltevan.cide.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.c.ide.R;
import org.caltevan.cide.MainActivity;
import org.caltevan.cide.file.RenameListener;
import org.caltevan.common.MimeTypes;
import org.caltevan.edit.callback.ActionModeHandler;

public class FileAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Filterable, TextView.OnEditorActionListener, FilenameFilter {
	/**
	 * When true, file rows show their parent folder as subtitle instead of size and date;
	 * setFileList sets it and each directory load clears it.
	 */
	private boolean showPaths = false;
	private ActionModeHandler actionModeHandler;
	/**
	 * The visible rows, either the same list object as allFiles or a filtered copy; replaceEntry
	 * compares the two by reference to tell whether a filter is active.
	 */
	private List<File> files = new ArrayList<File>();
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * One bold StyleSpan created on first use and shared by every text-file name.
	 */
	private Object boldSpan = null;
	/**
	 * The constructor replaces this with its rootDir argument; it is the destination when going up
	 * reaches no directory, and the parent entry for a directory that has no parent.
	 */
	private File rootDir = Environment.getExternalStorageDirectory();
	private File currentDir = rootDir;
	private FileCallback fileCallback;
	private final SimpleDateFormat dateFormat;
	/**
	 * Row shown as an edit box, or -1 for none; filtering, loading, finishing an edit and clicking
	 * another row all reset it.
	 */
	private int renamePosition = -1;
	private List<File> allFiles = new ArrayList<File>();
	/**
	 * The latest loader started; onLoaded ignores results from any other.
	 */
	private FileLoader loader;

	private Filter filter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence text) {
			// Returning null for an empty query makes publishResults show the full listing again.
			if (TextUtils.isEmpty(text)) {
					return null;
			}
			FilterResults results = new FilterResults();
			String textStr = text.toString().toLowerCase();
			ArrayList<File> filteredFiles = new ArrayList<File>();
			for (File file : allFiles) {
				String fileName = file.getName().toLowerCase();
				// The ".." row stays whatever the query, so going up remains possible; the query
				// "MAIN" becomes "main" and matches "Main.c" and "domain.h".
				if (fileName.contains(textStr) || fileName.equals("..")) {
					filteredFiles.add(file);
				}
			}
			results.values = new FileListHolder(filteredFiles);
			results.count = filteredFiles.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			renamePosition = -1;
			if (results == null) {
				files = allFiles;
			} else {
				files = ((FileListHolder) results.values).files;
			}
			notifyDataSetChanged();
		}
	};

	/**
	 * Decides which entries getView draws in bold, which it does only for entries that are files.
	 * A file passes if it is named makefile in any case, if it has no extension and lies under an
	 * "/include/" path, or if its extension's MIME type starts with "text/". An entry that is not
	 * a file passes if it exists or has one of the synthetic names.
	 */
	static boolean isTextFile(File file) {
		String name = file.getName();
		if (!file.isFile()) {
			return file.exists() || name.equals("..") || name.equals(".cide");
		}
		if (name.equals("..") || name.equals(".cide")) {
			return true;
		}
		if (name.equalsIgnoreCase("makefile")) {
			return true;
		}
		String ext = MimeTypes.getFileExtension(Uri.fromFile(file).toString());
		if (TextUtils.isEmpty(ext)) {
			return file.getPath().contains("/include/");
		}
		String mimeType = MimeTypes.getMimeType(ext);
		return mimeType != null && mimeType.startsWith("text/");
	}

	/**
	 * Climbs from initialDir to its nearest existing directory, so a file path lists its folder.
	 * If none is found, navigateTo gets null and lists currentDir, which still holds the external
	 * storage directory. No fileCallback is set yet, so no refresh callback fires.
	 */
	public FileAdapter(File initialDir, File rootDir) {
		File current = initialDir;
		while (current != null && !current.isDirectory()) {
			current = current.getParentFile();
		}
		this.rootDir = rootDir;
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
		navigateTo(current);
	}

	private boolean hasProjectAttribute(File file) {
		return actionModeHandler != null && actionModeHandler.isProjectOpen(file);
	}

	public String getCurrentPath() {
		return String.valueOf(currentDir);
	}

	public FileAdapter setItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
		return this;
	}

	public FileAdapter setFileCallback(FileCallback callback) {
		this.fileCallback = callback;
		return this;
	}

	/**
	 * Redraws only when the row changes, since the old and new rows change view type.
	 */
	void setRenamePosition(int position) {
		if (renamePosition == position) {
			return;
		}
		renamePosition = position;
		notifyDataSetChanged();
	}

	public void replaceEntry(int index, File oldFile, File newFile) {
		// Index 0 is never replaced, and the row must still hold oldFile, so an index left stale
		// by a reload or a filter change does nothing.
		if (index <= 0 || index >= files.size() || !files.get(index).equals(oldFile)) {
			return;
		}
		Log.v("FileAdapter", oldFile + " -> " + newFile);
		// Behind a search filter the full listing holds the row too.
		int allIndex = files != allFiles ? allFiles.indexOf(oldFile) : -1;
		try {
			// Canonicalizing resolves links and relative parts before the parents are compared; on
			// failure the path as given is compared.
			oldFile = oldFile.getCanonicalFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A rename within the same directory keeps the row, while a move elsewhere drops it from
		// this listing.
		if (oldFile.getParent().equals(newFile.getParent())) {
			files.set(index, newFile);
			if (allIndex >= 0) allFiles.set(allIndex, newFile);
		} else {
			files.remove(index);
			if (allIndex >= 0) allFiles.remove(allIndex);
		}
		notifyDataSetChanged();
	}

	/**
	 * Shows a given list instead of a directory while currentDir stays unchanged; the name filter
	 * then works on this list.
	 */
	void setFileList(ArrayList<File> fileList) {
		showPaths = true;
		allFiles = fileList;
		files = allFiles;
		notifyDataSetChanged();
	}

	void setActionModeHandler(ActionModeHandler handler) {
		this.actionModeHandler = handler;
	}

	@Override
	public boolean accept(File dir, String name) {
		// Hides every name starting with a dot; listDirectory adds the ".cide" entry on its own.
		return name.charAt(0) != '.';
	}

	/**
	 * Drops rows whose files no longer exist, from the visible rows and from the full listing.
	 */
	void removeMissingFiles() {
		ArrayList<File> filteredFiles = new ArrayList<File>();
		for (File file : files) {
			// ".." and ".cide" are synthetic entries that may not exist on disk, so they survive
			// the existence check, here and in allFiles below.
			if (file.exists() || file.getName().equals("..") || file.getName().equals(".cide")) {
				filteredFiles.add(file);
			}
		}
		// filteredFiles is an ordered subset, so equal sizes mean nothing was removed and no
		// redraw is needed.
		if (filteredFiles.size() != files.size()) {
			files = filteredFiles;
			notifyDataSetChanged();
		}
		ArrayList<File> allFilteredFiles = new ArrayList<File>();
		for (File file : allFiles) {
			if (file.exists() || file.getName().equals("..") || file.getName().equals(".cide")) {
				allFilteredFiles.add(file);
			}
		}
		if (allFilteredFiles.size() != allFiles.size()) {
			allFiles = allFilteredFiles;
		}
	}

	/**
	 * Loads targetDir, or lists currentDir again when it is null. Choosing a ".." entry climbs
	 * past empty or unreadable folders: in /a/b the entry is /a/.., so the climb starts at /a,
	 * stops there if /a lists something, and otherwise moves on to /, which has no parent and ends
	 * the climb.
	 */
	public void navigateTo(File targetDir) {
		File destination = targetDir != null ? targetDir : currentDir;
		if (targetDir != null && targetDir.getName().equals("..")) {
			// Going up skips directories whose listing is empty or unreadable
			do {
				targetDir = targetDir.getParentFile();
				// A parent that is missing or not a directory ends the climb, and a null one falls
				// back to rootDir.
				if (targetDir == null || !targetDir.isDirectory()) break;
				if (targetDir.getParentFile() == null) break;
				String[] files = targetDir.list();
				if (files != null && files.length > 0) break;
			} while (true);
			destination = targetDir != null ? targetDir : rootDir;
		}
		// onRefresh fires before the listing starts, and onFileChanged follows once it is applied.
		if (fileCallback != null) {
			fileCallback.onRefresh();
		}
		// Each navigation starts a new thread, so overlapping loads can finish out of order; only
		// the latest one's listing is applied.
		loader = new FileLoader(this);
		loader.load(destination);
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		if (renamePosition == position) {
			return 2;
		}
		return files.get(position).isFile() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only new views are set up, since a recycled view already has the layout of its type;
		// file rows get a single-line, right-aligned, disabled subtitle.
		if (convertView == null) {
			int viewType = getItemViewType(position);
			if (viewType == 0) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
								android.R.layout.simple_list_item_activated_2, parent, false);
				TextView subtitleView = (TextView) convertView.findViewById(android.R.id.text2);
				subtitleView.setPadding(0, 0, subtitleView.getResources().getDimensionPixelSize(R.dimen.text_margin), 0);
				subtitleView.setMaxLines(1);
				subtitleView.setSingleLine(true);
				subtitleView.setGravity(Gravity.END);
				subtitleView.setEnabled(false);
			} else if (viewType == 1) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
								android.R.layout.simple_list_item_activated_1, parent, false);
			} else if (viewType == 2) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
								R.layout.edit_view, parent, false);
				Log.v("FileAdapter", "edit_view");
			}
		}
		assert convertView != null;
		TextView titleView = (TextView) convertView.findViewById(android.R.id.text1);
		// When text1 is an EditText, as in the rename row, it takes focus and reports its editor
		// actions to onEditorAction.
		if (titleView instanceof EditText) {
			titleView.requestFocus();
			((EditText) titleView).setOnEditorActionListener(this);
			Log.v("FileAdapter", "setOnEditorActionListener: " + titleView.getText());
		}
		File file = files.get(position);
		String name = file.getName();
		// The ".cide" row shows an underlined label instead of its name: the project-attribute or
		// open-project label when it can be read, the create-project label when it cannot.
		// SPANNABLE makes getText return a Spannable that can take the underline.
		if (name.equalsIgnoreCase(".cide") && renamePosition != position) {
			titleView.setText(file.canRead() ?
							(hasProjectAttribute(file) ? R.string.project_attribute : R.string.open_project) :
							R.string.create_project,
					TextView.BufferType.SPANNABLE);
			CharSequence text = titleView.getText();
			if (text instanceof Spannable) {
				((Spannable) text).setSpan(
					new UnderlineSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else if (!name.equals(titleView.getText().toString())) {
			if (file.isFile() && isTextFile(file)) {
				SpannableString spannable = new SpannableString(name);
				if (boldSpan == null) {
					boldSpan = new StyleSpan(Typeface.BOLD);
				}
				spannable.setSpan(boldSpan, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				titleView.setText(spannable);
			} else {
				titleView.setText(name);
			}
			Log.v("FileAdapter", "fileName: " + name);
		}
		TextView subtitleView = (TextView) convertView.findViewById(android.R.id.text2);
		// Layouts without text2 get no subtitle, as with folder rows.
		if (subtitleView == null) {
			return convertView;
		}
		if (file.isFile()) {
			String subtitle;
			if (showPaths) {
				subtitle = file.getParent();
			} else {
				String date = dateFormat.format(file.lastModified());
				// Size as formatted by formatMemory, then a tab and the date as yyyy-MM-dd HH:mm.
				subtitle = String.format("%s \t%s", MainActivity.formatMemory(file.length()), date);
			}
			subtitleView.setText(subtitle);
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Runs on the IME done action or on any key-up event, such as Enter on a hardware
		// keyboard.
		if (actionId == EditorInfo.IME_ACTION_DONE
			|| event != null && event.getAction() == KeyEvent.ACTION_UP
		) {
			// A changed name is not applied here: a Snackbar asks for confirmation, and its OK
			// action runs a RenameListener with the row, the old path and the new name. An
			// unchanged name, or a context that is not an Activity, just closes the editor.
			if (renamePosition >= 0 && renamePosition < files.size()) {
				File file = files.get(renamePosition);
				Context context = v.getContext();
				if (context instanceof Activity) {
					String oldName = file.getName();
					String newName = v.getText().toString();
					if (!oldName.equals(newName)) {
						String oldPath = file.toString();
						Snackbar.make(v, R.string.true_rename, Snackbar.LENGTH_LONG).
							setAction(android.R.string.ok,
								new RenameListener(renamePosition, oldPath, newName, this)).show();
					}
				}
			}
			renamePosition = -1;
			notifyDataSetChanged();
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While a row is being renamed, clicking another row only cancels the rename.
		if (renamePosition != -1 && renamePosition != position) {
			renamePosition = -1;
			notifyDataSetChanged();
			return;
		}
		File entry = (File) parent.getItemAtPosition(position);
		if (entry.isDirectory()) {
			navigateTo(entry);
		} else if (itemClickListener != null) {
			itemClickListener.onItemClick(parent, view, position, id);
		}
	}

	/**
	 * Carries the filtered list through FilterResults.values to publishResults.
	 */
	class FileListHolder {
		List<File> files;

		FileListHolder(ArrayList<File> fileList) {
			files = fileList;
		}
	}

	/**
	 * Lists one directory on a background thread and applies the result on the main thread. A
	 * Thread can be started only once, so navigateTo creates a new loader for each load.
	 */
	public static class FileLoader extends Thread {
		ArrayList<File> result;
		/**
		 * Set to the listed directory only when listDirectory gets an existing directory;
		 * otherwise the result is empty and onLoaded never applies this value.
		 */
		File listedDir = Environment.getExternalStorageDirectory();
		private FileAdapter adapter;
		File target;
		private Handler handler;

		FileLoader(FileAdapter adapter) {
			this.adapter = adapter;
			target = null;
			handler = new Handler(Looper.getMainLooper());
		}

		/**
		 * Builds the rows: the parent entry first, then ".cide" when it exists or could be
		 * created, then sorted folders, then sorted files. The parent entry is "<parent>/.." or,
		 * at the filesystem root, rootDir. An unreadable root lists three fixed storage folders
		 * instead.
		 */
		protected ArrayList<File> listDirectory(File dir) {
			ArrayList<File> dirs = new ArrayList<File>();
			ArrayList<File> files = new ArrayList<File>();
			boolean hasRoot = false;
			File cideFile = null;
			File parentFile = null;
			if (dir != null && dir.isDirectory()) {
				File parent = dir.getParentFile();
				if (parent != null) {
					parentFile = new File(parent, "..");
				} else {
					parentFile = adapter.rootDir;
				}
				listedDir = dir;
				if (dir.canRead()) {
					cideFile = new File(dir, ".cide");
					// A missing ".cide" is offered only where it could be created, in a writable
					// directory.
					if (!cideFile.exists() && !dir.canWrite()) {
						cideFile = null;
					}
					// listFiles can return null on an I/O error even after canRead; the folder then
					// shows no entries.
					File[] children = dir.listFiles(adapter);
					for (File child : children != null ? children : new File[0]) {
						if (child.isFile())
							files.add(child);
						else
							dirs.add(child);
					}
				} else if (parent == null) {
					dirs.add(Environment.getRootDirectory());
					dirs.add(new File("/sdcard"));
					dirs.add(Environment.getExternalStorageDirectory());
					hasRoot = true;
				}
			}
			// The fixed root entries keep their order.
			if (!hasRoot) Collections.sort(dirs);
			Collections.sort(files);
			// Both entries are inserted at index 0, ".cide" first, so the parent entry ends up at
			// the top.
			if (cideFile != null) dirs.add(0, cideFile);
			if (parentFile != null) dirs.add(0, parentFile);
			dirs.addAll(files);
			return dirs;
		}

		/**
		 * Runs on the main thread through the handler, so every adapter field is written on that
		 * thread.
		 */
		protected void onLoaded(ArrayList<File> files) {
			// An empty result leaves the adapter unchanged, so a failed listing keeps the previous
			// directory on screen, and so does a load that a later navigation replaced.
			if (files.size() == 0 || adapter.loader != this)
				return;
			adapter.showPaths = false;
			adapter.allFiles = files;
			adapter.files = files;
			adapter.renamePosition = -1;
			adapter.notifyDataSetChanged();
			// currentDir changes only after a non-empty listing has been applied.
			adapter.currentDir = listedDir;
			if (adapter.fileCallback != null) {
				adapter.fileCallback.onFileChanged(listedDir);
			}
		}

		public void load(File dir) {
			target = dir;
			start();
		}

		@Override
		public void run() {
			result = listDirectory(target);
			handler.post(new LoadedFilesRunnable(result));
		}

		public class LoadedFilesRunnable implements Runnable {
			private ArrayList<File> files;

			LoadedFilesRunnable(ArrayList<File> fileList) {
				files = fileList;
			}

			@Override
			public void run() {
				onLoaded(files);
			}
		}
	}
}
