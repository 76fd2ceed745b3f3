/*
 * A file-browser panel that, when attached to the window, wires a ListView to a new FileAdapter
 * and sets up a toolbar, a SearchView and pull-to-refresh. It restores the last directory from
 * instance state or else from the "project" preference. Navigation goes through the adapter, which
 * reports back via onFileChanged; there the path is shown, the search and filter are cleared and
 * the directory is persisted. Typing filters the adapter, while submitting runs FileSearchTask, a
 * find or sh process whose matching paths replace the adapter's list. Multi-choice action mode
 * covers copy path, delete, rename, select all and invert selection, and onItemClick opens files
 * in MainActivity or an external viewer.
 */
package org.caltevan.cide.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.c.ide.FormatterPath;
import org.c.ide.R;
import org.caltevan.cide.MainActivity;
import org.caltevan.cide.dialog.FileActionCallback;
import org.caltevan.common.MimeTypes;
import org.caltevan.edit.callback.ActionModeHandler;
import org.caltevan.export.SignSetupActivity;

public class Project extends LinearLayout implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, Toolbar.OnMenuItemClickListener, View.OnClickListener,
        AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener, FileActionCallback, FileCallback {
    private FileAdapter adapter;
    private File currentDir;
    /**
     * Holds the trimmed query joined to the directory of the last submit. Text changes and failed
     * searches reset it to "", so the same query can run again.
     */
    String lastQuery;
    /**
     * The running search, if any: a new submit cancels it before replacing it, and finishSearch
     * clears it only while it still points at the finishing task.
     */
    private AsyncTask<Object, Integer, Exception> searchTask;
    /**
     * Set by saving or restoring instance state, so that onAttachedToWindow keeps that directory
     * instead of reloading the preference.
     */
    private boolean stateRestored;
    private String statusMessage;
    /**
     * One Toast is reused, so each new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Static, so it is shared by every panel. It turns true once find reports "cannot locate", and
     * from then on every search in the process uses the sh script.
     */
    private static boolean useShellQuery;
    /**
     * The directory last written to preferences, compared by reference in onFileChanged.
     */
    private File persistedDir;
    /**
     * A key-store path waiting for the Snackbar action; the click consumes it and sets it back to
     * null, so a second tap does nothing.
     */
    private String signKeyPath;
    private OnClickListener goToSignListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (signKeyPath == null) {
                return;
            }
            Intent intent = new Intent(getContext(), SignSetupActivity.class);
            intent.putExtra("jks_path", signKeyPath);
            getContext().startActivity(intent);
            signKeyPath = null;
        }
    };

    /**
     * Raw AsyncTask: runSearch runs on a worker thread, and the pre-execute, progress and
     * post-execute steps run on the UI thread, where they touch the owner.
     */
    static class FileSearchTask extends AsyncTask {
        private String command;
        /**
         * The argument array actually executed: in find mode no shell parses the query, so find
         * receives it unchanged as its -name pattern. The command string is only logged.
         */
        private String[] commandLine;
        ArrayList<File> results;
        private final String stdinScript;
        private int resultCount = 0;
        /**
         * A StringBuffer, because the error-reader thread appends to it while runSearch later
         * reads it.
         */
        private StringBuffer errorOutput = new StringBuffer();
        private final Project owner;

        FileSearchTask(Project project, File currentDir, String query) {
            this.owner = project;
            if (useShellQuery) {
                // find is unusable on this device, so a shell script fed through stdin does the search
                this.command = "/system/bin/sh";
                this.commandLine = new String[]{this.command};
                // ls -R prints directory headers such as "./src:". ${line#*.} and ${path%:}/ turn
                // that header into "/src/", while the first header ".:" gives "/". Each line
                // matching the pattern prints $PWD$path$line. Example: in /sdcard with pattern
                // *.c, entry a.c under ".:" prints /sdcard/a.c, and b.c under "./src:" prints
                // /sdcard/src/b.c.
                stdinScript = "cd " + shellQuote(currentDir.toString()) + "\npattern=" + shellQuote(query) + "\npath=/\nfor line in $(ls -R);do\ncase $line in\n*:)\npath=${line#*.}\npath=${path%:}/\n;;\n$pattern)\necho $PWD$path$line\n;;\nesac\ndone";
            } else {
                stdinScript = null;
                // The arguments array holds the pattern as one literal argument to find.
                String namePattern = query;
                this.command = "find " + currentDir + " -type f -name " + namePattern;
                this.commandLine = new String[]{"find", currentDir.toString(), "-type", "f", "-name", namePattern};
                // Without /system/bin/find, the same arguments go to the busybox binary's find
                // applet.
                if (!new File("/system/bin/find").exists()) {
                    String busybox = FormatterPath.getBusyboxPath();
                    this.command = busybox + " " + this.command;
                    this.commandLine = new String[]{busybox, "find", currentDir.toString(), "-type", "f", "-name", namePattern};
                }
            }
        }

        /**
         * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
         * quote, reopen). Example: it's becomes 'it'\''s'.
         */
        private static String shellQuote(String value) {
            return "'" + value.replace("'", "'\\''") + "'";
        }

        /**
         * Runs on the worker thread and returns any failure instead of throwing it, so
         * onPostExecute receives it. The script is written to stdin, and stdin is then closed.
         * Stdout and stderr are read by separate readers, and both readers and the process are
         * awaited before errors are checked. Any stderr output counts as failure, even when some
         * paths were found.
         */
        protected Exception runSearch(Object... params) {
            Process process = null;
            try {
                Log.d("QueryThread", this.command);
                process = Runtime.getRuntime().exec(this.commandLine);
                if (stdinScript != null) {
                    process.getOutputStream().write(stdinScript.getBytes());
                    process.getOutputStream().flush();
                    Log.d("QueryThread", stdinScript);
                }
                // Publishing 0 first shows "found 0 item(s)" as soon as the process starts.
                publishProgress(new Integer[]{resultCount});
                LineReaderThread inputStreamReaderThread = new LineReaderThread(process.getInputStream()) {
                    @Override
                    void onLine(String line) {
                        addResult(line);
                        Log.d("QueryThread", line);
                        resultCount++;
                        publishProgress(new Integer[]{resultCount});
                    }
                };
                LineReaderThread errorStreamReaderThread = new LineReaderThread(process.getErrorStream()) {
                    @Override
                    void onLine(String line) {
                        Log.e("QueryThread", line);
                        errorOutput.append(line).append('\n');
                    }
                };
                // Closing stdin gives the sh process the end of its script; find ignores stdin.
                process.getOutputStream().close();
                errorStreamReaderThread.join();
                inputStreamReaderThread.join();
                process.waitFor();
                Log.d("QueryThread", "finish find");
                if (errorOutput.length() > 0) {
                    String errorMessage = errorOutput.toString().trim();
                    // This marks only later searches for the shell mode; the current one still
                    // fails with the message.
                    if (errorMessage.contains("cannot locate")) {
                        useShellQuery = true;
                    }
                    throw new IOException(errorMessage);
                }
            } catch (IOException | InterruptedException e) {
                // A cancelled search ends the process, which ends its readers too.
                if (e instanceof InterruptedException)
                    process.destroy();
                // cancel(true) interrupts this thread while it waits in join or waitFor, which is
                // where the InterruptedException comes from.
                return e;
            }
            return null;
        }

        /**
         * Runs on the UI thread after the readers were joined, so results is complete. A cancelled
         * task never gets here, because AsyncTask calls onCancelled instead. An empty result keeps
         * the current listing. An error resets lastQuery so that resubmitting retries the search.
         */
        protected void finishSearch(Exception result) {
            if (owner.searchTask == this) {
                owner.searchTask = null;
            }
            if (results.size() > 0) {
                owner.adapter.setFileList(results);
            }
            if (result != null) {
                owner.lastQuery = "";
                owner.showToast(result.getMessage());
            }
        }

        /**
         * Called from the output reader for each line. It keeps only lines that name an existing
         * regular file, which drops directories that the shell pattern matched.
         */
        void addResult(String path) {
            File file = new File(path);
            if (file.isFile()) {
                results.add(file);
            }
        }

        /**
         * Each publish passes one count, so the last element is the newest total.
         */
        protected void reportProgress(Integer... result) {
            owner.statusMessage = "found " + result[result.length - 1] + " item(s)";
            owner.showToast(owner.statusMessage);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runSearch(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishSearch((Exception) result);
        }

        @Override
        protected void onPreExecute() {
            // Allocated on the UI thread before the worker starts, so the reader never sees a null
            // list.
            results = new ArrayList();
            resultCount = 0;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((Integer[]) values);
        }
    }

    /**
     * Every constructor sets the same defaults; the external-storage directory is only a start
     * value that onAttachedToWindow may replace.
     */
    public Project(Context context) {
        super(context);
        lastQuery = "";
        signKeyPath = null;
        currentDir = Environment.getExternalStorageDirectory();
    }

    public Project(Context context, AttributeSet attrs) {
        super(context, attrs);
        lastQuery = "";
        signKeyPath = null;
        currentDir = Environment.getExternalStorageDirectory();
    }

    public Project(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        lastQuery = "";
        signKeyPath = null;
        currentDir = Environment.getExternalStorageDirectory();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Project(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        lastQuery = "";
        signKeyPath = null;
        currentDir = Environment.getExternalStorageDirectory();
    }

    @SuppressLint("ShowToast")
    private void showToast(String message) {
        if (toast == null) {
            toast = Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
            // The x offset is the width difference halved. Example: a 720 px panel in a 1080 px
            // root gives -180, moving the toast 180 px left. It is computed only when the toast is
            // first made.
            toast.setGravity(toast.getGravity(), (getWidth() - getRootView().getWidth()) / 2, toast.getYOffset());
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    /**
     * name is used as a full path. A folder type makes directories, navigates into them and
     * returns null. Otherwise a new file is created, its parent is shown and the file is returned.
     * An existing file is returned only when showExisting is set, and every other outcome returns
     * null. The adapter is read from the list and is null before onAttachedToWindow.
     */
    public File createEntry(String name, boolean showExisting, String newType) {
        if (!TextUtils.isEmpty(name)) {
            File target = new File(name);
            FileAdapter adapter = (FileAdapter) ((ListView) findViewById(R.id.list)).getAdapter();
            if (newType.equals("文件夹")) {
                if (target.mkdirs()) {
                    if (adapter != null) {
                        adapter.navigateTo(target);
                    }
                    return null;
                }
                showToast("操作失败");
            } else if (!target.exists()) {
                try {
                    if (target.createNewFile()) {
                        if (adapter != null) {
                            adapter.navigateTo(target.getParentFile());
                        }
                        return target;
                    }
                    showToast("操作失败");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                showToast("文件已经存在");
                if (showExisting) {
                    return target;
                }
            }
        }
        showToast("请重新输入文件名");
        return null;
    }

    @Override
    public void onRefresh() {
        // Loading has started; the listing arrives through onFileChanged.
    }

    /**
     * The adapter's report after navigating: it updates the path label, empties the search box
     * without submitting, drops any type-ahead filter and persists the path.
     */
    @Override
    public void onFileChanged(File newDir) {
        currentDir = newDir;
        ((TextSwitcher) findViewById(R.id.current)).setText(currentDir.toString());
        View search = findViewById(R.id.project_bar_search);
        if (search != null && search instanceof SearchView) {
            ((SearchView) search).setQuery(null, false);
        }
        ListView list = (ListView) findViewById(R.id.list);
        if (!TextUtils.isEmpty(list.getTextFilter())) {
            list.clearTextFilter();
        }
        // A reference comparison, so a distinct File with the same path is still written; apply()
        // saves asynchronously.
        if (currentDir != persistedDir) {
            persistedDir = currentDir;
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("project", currentDir.toString()).apply();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.current_project:
                getContext().startActivity(new Intent("action.ACTION_GOTO_PROJECT_DIR", null, getContext(), MainActivity.class));
                return true;
            case R.id.nav_createFile:
                // The create dialog is offered only for a writable directory; otherwise a
                // permission toast is shown instead.
                if (currentDir.canWrite()) {
                    org.caltevan.cide.dialog.CreateFileDialog.showCreateFileDialog((Activity) getContext());
                    return true;
                }
                Toast.makeText(getContext(), R.string.fail_write_permissions, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.nav_recentFile:
                RecentFileDialog.showDialog((Activity) getContext());
                return true;
            case R.id.open_file:
                Intent intentOpenFile = new Intent(Intent.ACTION_GET_CONTENT);
                intentOpenFile.setType("text/*");
                // The picked document returns to the host Activity's onActivityResult with request
                // code 103.
                try {
                    ((Activity) getContext()).startActivityForResult(intentOpenFile, 103);
                } catch (ActivityNotFoundException e) {
                    showToast("没有可用的APP来打开文件");
                }
                return true;
            default:
                Toast.makeText(getContext(), "Toolbar: " + item.getItemId(), Toast.LENGTH_SHORT).show();
                return true;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        query = query.trim();
        // Joining the directory to the query makes the same query in another folder run again.
        // Example: "*.c" in /sdcard is stored as "*.c/sdcard".
        String newQuery = query + this.currentDir;
        if (this.lastQuery.equals(newQuery)) {
            return true;
        }
        Log.d("Project", "onQueryTextSubmit \"" + query + "\"");
        this.lastQuery = newQuery;
        // An empty submit restores the plain directory listing instead of searching.
        if (TextUtils.isEmpty(query)) {
            this.adapter.navigateTo(this.currentDir);
        } else {
            if (this.searchTask != null) {
                this.searchTask.cancel(true);
            }
            this.searchTask = new FileSearchTask(this, this.currentDir, query);
            this.searchTask.execute(new Object[0]);
        }
        // Returning true marks the submit as handled, so SearchView does not launch its own search
        // intent.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        ListView list = (ListView) findViewById(R.id.list);
        // Check state is kept by position, and filtering moves entries, so all checks are cleared
        // before the filter applies.
        if (list.getCheckedItemCount() > 0) {
            SparseBooleanArray array = list.getCheckedItemPositions();
            for (int i = 0; i < array.size(); i++) {
                if (array.valueAt(i)) {
                    list.setItemChecked(array.keyAt(i), false);
                }
            }
        }
        this.adapter.getFilter().filter(query);
        this.lastQuery = "";
        // false leaves SearchView's default behaviour for text changes in place.
        return false;
    }

    /**
     * Called after a file operation: it clears every check, drops entries whose files are gone and
     * tells MainActivity through the SOME_FILE_DELETE action.
     */
    @Override
    public void onFilesProcessed() {
        ListView list = (ListView) findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.isItemChecked(i)) {
                list.setItemChecked(i, false);
            }
        }
        ((FileAdapter) list.getAdapter()).removeMissingFiles();
        getContext().startActivity(new Intent("action.SOME_FILE_DELETE", null, getContext(), MainActivity.class));
    }

    @Override
    public boolean onClose() {
        if (this.searchTask != null) {
            this.searchTask.cancel(true);
        }
        this.adapter.navigateTo(this.currentDir);
        // false lets SearchView clear and collapse itself as usual.
        return false;
    }

    @Override
    public void cancelSearch() {
        if (this.searchTask != null && !this.searchTask.isCancelled()) {
            this.searchTask.cancel(true);
        }
    }

    public File getCurrent() {
        return currentDir;
    }

    /**
     * Positions are scanned in list order, and checked entries whose files no longer exist are
     * skipped.
     */
    @Override
    public ArrayList<File> getSelectedFiles() {
        ListView list = (ListView) findViewById(R.id.list);
        ArrayList<File> files = new ArrayList();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.isItemChecked(i)) {
                File file = (File) list.getItemAtPosition(i);
                if (file.exists()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * The handlers act on the list's current check state and always return true. Unchecking the
     * last item closes the modal action mode, as the rename branch does. Checks made here pass
     * through onItemCheckedStateChanged, which unchecks ".." and read-only entries.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int i;
        SparseBooleanArray array;
        ListView list = (ListView) findViewById(R.id.list);
        int count = list.getCount();
        switch (item.getItemId()) {
            case R.id.copy_path:
                array = list.getCheckedItemPositions();
                // Only the first checked File is copied: the inner break ends the scan once the
                // clipboard is set.
                for (int pos = 0; pos < array.size(); pos++) {
                    if (array.valueAt(pos)) {
                        Object selected = list.getItemAtPosition(array.keyAt(pos));
                        if (selected instanceof File) {
                            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            if (cm != null) {
                                cm.setPrimaryClip(ClipData.newPlainText("file path", ((File) selected).getPath()));
                                showToast("已复制\n" + selected);
                                break;
                            }
                        }
                    }
                }
                break;
            case R.id.delete:
                if (list.getCheckedItemCount() > 0) {
                    org.caltevan.cide.dialog.DeleteDialog.showDeleteDialog((Activity) getContext(), R.id.project);
                    break;
                }
                break;
            case R.id.invSelect:
                // Two passes: the first checks every unchecked row and records the checked ones,
                // and the second unchecks those. Example: with 3 rows and row 1 checked, rows 0
                // and 2 end up checked.
                SparseBooleanArray uncheck = new SparseBooleanArray();
                for (i = 0; i < count; i++) {
                    if (!list.isItemChecked(i)) {
                        list.setItemChecked(i, true);
                    } else {
                        uncheck.put(i, true);
                    }
                }
                for (i = 0; i < uncheck.size(); i++) {
                    if (uncheck.valueAt(i)) {
                        list.setItemChecked(uncheck.keyAt(i), false);
                    }
                }
                break;
            case R.id.rename:
                array = list.getCheckedItemPositions();
                for (i = 0; i < array.size(); i++) {
                    if (array.valueAt(i)) {
                        this.adapter.setRenamePosition(array.keyAt(i));
                        list.setItemChecked(array.keyAt(i), false);
                        break;
                    }
                }
                break;
            case R.id.selectAll:
                for (i = 0; i < count; i++) {
                    if (!list.isItemChecked(i)) {
                        list.setItemChecked(i, true);
                    }
                }
                break;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!this.stateRestored) {
            String path = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("project", null);
            if (path != null) {
                this.currentDir = new File(path);
                this.persistedDir = this.currentDir;
            }
        }
        // Covers a missing preference, a deleted saved folder or a restored path that is no longer
        // a directory.
        if (!this.currentDir.isDirectory()) {
            this.currentDir = Environment.getExternalStorageDirectory();
        }
        ListView list = (ListView) findViewById(R.id.list);
        // A new adapter is built on every attach, starting at the resolved directory and also
        // given the app's files directory.
        this.adapter = new FileAdapter(this.currentDir, getContext().getFilesDir());
        if (getContext() instanceof ActionModeHandler) {
            this.adapter.setActionModeHandler((ActionModeHandler) getContext());
        }
        list.setAdapter(this.adapter);
        list.setOnItemClickListener(this.adapter);
        // Multiple-choice modal mode drives the action mode callbacks below.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        list.setMultiChoiceModeListener(this);
        this.adapter.setItemClickListener(this);
        this.adapter.setFileCallback(this);
        this.swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // A pull reloads the current directory and stops the spinner at once instead of waiting
        // for the listing.
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.navigateTo(currentDir);
                swipeRefresh.setRefreshing(false);
            }
        });
        Toolbar bar = (Toolbar) findViewById(R.id.projectBar);
        bar.setTitle(null);
        bar.inflateMenu(R.menu.project);
        bar.setOnMenuItemClickListener(this);
        bar.setNavigationOnClickListener(this);
        View search = findViewById(R.id.project_bar_search);
        if (search == null || !(search instanceof SearchView)) {
            Log.e("Project", "app_bar_search: " + search);
            return;
        }
        SearchView searchView = (SearchView) search;
        searchView.setIconified(true);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        searchView.setQueryHint(getContext().getString(R.string.enter_search));
        Log.e("Project", "SearchView: " + search);
    }

    @Override
    public void onClick(View view) {
        getContext().startActivity(new Intent("action.SHOW_USER_INFO", null, getContext(), MainActivity.class));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.file_actions, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * Checking an item cancels a pending rename. Checking ".." or a read-only entry is undone at
     * once, which calls this method again with checked false. Example: with two items checked, the
     * count item reads "2" and is shown, while copy path and rename are hidden.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        ListView list = (ListView) findViewById(R.id.list);
        if (checked) {
            this.adapter.setRenamePosition(-1);
            File file = (File) list.getItemAtPosition(position);
            if (file.getName().equals("..") || !file.canWrite()) {
                list.setItemChecked(position, false);
            }
        }
        int count = list.getCheckedItemCount();
        if (count > 1) {
            mode.getMenu().findItem(R.id.selectCount).setTitle(String.valueOf(count));
        }
        mode.getMenu().findItem(R.id.selectCount).setVisible(count > 1);
        mode.getMenu().findItem(R.id.copy_path).setVisible(count == 1);
        mode.getMenu().findItem(R.id.rename).setVisible(count == 1);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false: the menu is left as onCreateActionMode inflated it.
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            this.currentDir = new File(ss.path);
        } else {
            super.onRestoreInstanceState(state);
        }
        // Marks the state as restored, so the next attach does not overwrite currentDir with the
        // preference.
        this.stateRestored = true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Set here too, so a view whose state was saved keeps its in-memory directory when it is
        // attached again.
        this.stateRestored = true;
        return new SavedState(super.onSaveInstanceState(), this.currentDir.toString());
    }

    /**
     * Text files open in MainActivity with a file uri. Otherwise the MIME type comes from the
     * extension, and files without one are ignored. Key stores offer a Snackbar leading to sign
     * setup. Everything else is sent to an external viewer.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        File file = (File) adapterView.getItemAtPosition(position);
        Uri data = Uri.fromFile(file);
        if (FileAdapter.isTextFile(file)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, data, getContext(), MainActivity.class);
            getContext().startActivity(intent);
            return;
        }
        String extension = MimeTypes.getFileExtension(file.toString());
        String mimeType = MimeTypes.getMimeType(extension);
        Log.e("Project", "mimeType: " + mimeType + ", extension: " + extension);
        if (mimeType != null) {
            if ("sign-key/jks".equals(mimeType)) {
                this.signKeyPath = data.getPath();
                Snackbar.make(view, R.string.sign_setup, Snackbar.LENGTH_SHORT).setAction(R.string.go_to, this.goToSignListener).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK, and the read-uri permission below, are both needed when
            // starting from a view context with a content uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Older releases open apk files through the plain file uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || !"apk".equals(extension)) {
                try {
                    // If getUriForFile throws, data stays the plain file uri; a failure to start
                    // the viewer is only printed.
                    data = FileProvider.getUriForFile(getContext(), "org.c.ide", file);
                    try {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                }
            }
            intent.setDataAndType(data, mimeType);
            try {
                getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On API 19-20 take the vertical padding of the parent's first child
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                View first = ((ViewGroup) parent).getChildAt(0);
                if (first != null) {
                    // Horizontal padding is set to zero, and this repeats on every measure pass on
                    // those releases.
                    setPadding(0, first.getPaddingTop(), 0, first.getPaddingBottom());
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
