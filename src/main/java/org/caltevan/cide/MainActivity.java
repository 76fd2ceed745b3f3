package org.caltevan.cide;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.myopicmobile.mywarrior.common.CLanguage;
import com.myopicmobile.mywarrior.common.CppLanguage;
import com.myopicmobile.mywarrior.common.Language;
import com.myopicmobile.mywarrior.common.LanguageProvider;
import com.myopicmobile.mywarrior.common.TextPosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import free.tools.user.User;

import org.c.ide.App;
import org.c.ide.Callbacks;
import org.c.ide.CompileOutput;
import org.c.ide.FormatterPath;
import org.c.ide.R;
import org.caltevan.cide.dialog.ColorSettingDialog;
import org.caltevan.cide.dialog.CreateFileDialog;
import org.caltevan.cide.dialog.EditFormatStringDialog;
import org.caltevan.cide.dialog.FormatSettingsDialog;
import org.caltevan.cide.dialog.GiftPromptDialog;
import org.caltevan.cide.dialog.GotoLineDialog;
import org.caltevan.cide.dialog.NavigationDialog;
import org.caltevan.cide.dialog.SettingsDialog;
import org.caltevan.cide.dialog.SimpleFileListDialog;
import org.caltevan.cide.dialog.SnippetDialog;
import org.caltevan.cide.views.FileAdapter;
import org.caltevan.cide.views.Project;
import org.caltevan.cide.views.Tabs;
import org.caltevan.common.GlslKeywords;
import org.caltevan.common.MakefileLanguage;
import org.caltevan.common.MimeTypes;
import org.caltevan.common.MutableColorScheme;
import org.caltevan.common.NoOpRules;
import org.caltevan.common.PlatformDetector;
import org.caltevan.common.ProjectData;
import org.caltevan.common.SwiftTokenizer;
import org.caltevan.edit.EditorBuffer;
import org.caltevan.edit.FreeView;
import org.caltevan.edit.RecordApplier;
import org.caltevan.edit.callback.ActionModeHandler;
import org.caltevan.edit.process.StreamDrainer;
import org.caltevan.edit.process.StreamWriter;
import org.caltevan.util.FileUtil;

/**
 * The main screen: the file browser in the drawer, the tab strip in the action bar and the
 * editor at edit2. Each tab's text is loaded with OpenFileTask; App keeps the texts with unsaved
 * edits.
 */
public class MainActivity extends AppCompatActivity implements ActionModeHandler, Tabs.TabCallback,
		TabHost.OnTabChangeListener, Callbacks.FileSaveListener
{
	Tabs tabs;
	Project project;
	FreeView editor;
	private ProjectData projectData;
	private static final int SETTINGS = 104;
	private static final int EXPORT = 105;
	private final ArrayList<String> savedPaths = new ArrayList<String>();
	/** A file:line:column to show once its text has loaded. */
	private String pendingLocation;
	/** The find bar while it shows. */
	private android.support.v7.view.ActionMode findMode;

	/**
	 * A size in bytes as B, K, M or G with one decimal above bytes, for example "1.5K".
	 */
	public static String formatMemory(long size)
	{
		if (size < 1024)
			return size + "B";
		double value = size;
		String units = "KMGT";
		int unit = -1;
		while (value >= 1024 && unit < units.length() - 1)
		{
			value /= 1024;
			unit++;
		}
		return String.format(Locale.ENGLISH, "%.1f%c", value, units.charAt(unit));
	}

	/**
	 * The language of a file by its extension: C, C++, GLSL, Swift, Makefile or plain text.
	 */
	static Language languageFor(String path)
	{
		if (new File(path).getName().equalsIgnoreCase("makefile"))
			return MakefileLanguage.getInstance();
		String mime = MimeTypes.getMimeType(MimeTypes.getFileExtension(path));
		if (mime == null)
			return NoOpRules.getInstance();
		switch (mime)
		{
			case "text/x-csrc":
			case "text/x-chdr":
				return CLanguage.getInstance();
			case "text/x-c++src":
			case "text/x-c++hdr":
				return CppLanguage.getInstance();
			case "text/x-glsl":
				return GlslKeywords.getInstance();
			case "text/x-swift":
				return SwiftTokenizer.getInstance();
			case "text/x-makefile":
				return MakefileLanguage.getInstance();
			default:
				return NoOpRules.getInstance();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		project = findViewById(R.id.project);
		editor = findViewById(R.id.edit2);
		editor.setColorScheme(new MutableColorScheme(PreferenceManager.getDefaultSharedPreferences(this), true));
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(R.layout.tabs);
		tabs = (Tabs) bar.getCustomView();
		// Both are set before the tabs attach and restore the last session's tabs; the intent is
		// handled after that restore.
		tabs.setCallback(this);
		tabs.setOnTabChangedListener(this);
		ClangCompletion.setupEnvironment(this, projectData);
		GccInstaller.installIfNeeded(this, false);
		tabs.post(new Runnable()
		{
			@Override
			public void run()
			{
				handleIntent(getIntent());
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		String action = intent.getAction();
		if (action == null)
			return;
		switch (action)
		{
			case Intent.ACTION_VIEW:
				Uri data = intent.getData();
				if (data == null)
					break;
				String message = intent.getStringExtra("message");
				if (message != null)
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				// A text saved under a new name moves its tab along.
				String from = intent.getStringExtra("from_save");
				if (from != null)
					tabs.renameTab(new File(from), new File(data.getPath()));
				if ("file".equals(data.getScheme()))
					openFile(new File(data.getPath()));
				else
					tabs.openTab(data.toString());
				break;
			case "action.SOME_FILE_DELETE":
				tabs.removeMissingTabs();
				break;
			case "action.SHOW_USER_INFO":
				User user = User.getCachedUser();
				GiftPromptDialog.showDialog(this, getString(R.string.user_info),
						user == null ? getString(R.string.not_signed_in) : user.message, -1);
				break;
			case "action.UPDATE_OPTION":
				// the toolchain was installed
				ClangCompletion.setupEnvironment(this, projectData);
				break;
			case "action.FILE_LOCATION":
				showLocation(intent.getStringExtra("path"));
				break;
			case "action.ACTION_GOTO_PROJECT_DIR":
				File file = getFile();
				if (file != null)
					((FileAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).navigateTo(file.getParentFile());
				break;
			case "action.NEW_FONT":
				editor.setTypeface(Typeface.createFromFile(intent.getData().getPath()));
				break;
			case "action.SHOW_COLOR_SETTING":
				ColorSettingDialog.showDialog(this);
				break;
			case "action.SHOW_FONT_LIST":
				// the fonts of the drawer's folder
				SimpleFileListDialog.showDialog(this, ((FileAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).getCurrentPath());
				break;
			case "action.SHOW_SNIPPET":
				SnippetDialog.showDialog(this);
				break;
			case "action.SHOW_FORMAT_STRING":
				EditFormatStringDialog.showDialog(getFragmentManager());
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 103: a text another app gave for opening
		if (requestCode == 103 && resultCode == RESULT_OK && data != null && data.getData() != null)
			tabs.openTab(data.getData().toString());
		if (requestCode == EXPORT && resultCode == RESULT_OK && data != null)
		{
			// The APK is shown in the drawer and, when asked, handed to the installer.
			String apk = data.getStringExtra("new_file");
			if (apk != null)
				((FileAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).navigateTo(new File(apk).getParentFile());
			String install = data.getStringExtra("install");
			if (install != null)
			{
				Intent view = new Intent(Intent.ACTION_VIEW)
						.setDataAndType(FileProvider.getUriForFile(this, "org.c.ide", new File(install)), "application/vnd.android.package-archive")
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try
				{
					startActivity(view);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
		if (requestCode == SETTINGS && resultCode == RESULT_OK && data != null
				&& "action.UPDATE_OPTION".equals(data.getAction()))
		{
			if (data.getBooleanExtra("args", false))
				ClangCompletion.buildCompilerFlags(this, editor.getFilePath(), PlatformDetector.flags);
			if (data.getBooleanExtra("options", false))
				ClangCompletion.setupEnvironment(this, projectData);
		}
	}

	/**
	 * Saves the file, compiles it with the C or C++ compiler of the settings and the flags
	 * ClangCompletion builds for the platform its includes show, through the shell of the settings
	 * in the file's folder, then runs the program; CompileOutput shows what the compiler said when
	 * it failed, else what the program printed. A platform other than Console builds a library,
	 * which is not run: CompileOutput shows what the compiler said.
	 */
	private void compileAndRun()
	{
		save();
		final File file = getFile();
		if (file == null)
			return;
		ClangCompletion.loadIncludeList(new Callbacks.StringListCallback()
		{
			@Override
			public void onStrings(List<String> includes)
			{
				PlatformDetector.detectPlatform(includes);
				ClangCompletion.buildCompilerFlags(MainActivity.this, file.getPath(), PlatformDetector.flags);
				compileAndRun(file);
			}
		});
	}

	private void compileAndRun(final File file)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean cxx = languageFor(file.getPath()) instanceof CppLanguage;
		String arg = prefs.getString(cxx ? "cxx_arg" : "c_arg", getString(cxx ? R.string.cxx_arg : R.string.c_arg));
		final String shell = prefs.getString("shell", getString(R.string.shell));
		final String program = ClangCompletion.replaceMacros(this, "(CIDE:BIN)", null, null, 0, null);
		// the command's compiler, then the file, the flags and the program
		final String compile = ClangCompletion.replaceMacros(this, arg.trim().split(" ", 2)[0], null, null, 0, null) + " " + file.getPath()
				+ " " + (cxx ? ClangCompletion.cxxFlags : ClangCompletion.cFlags) + " -o " + program;
		final String env = ClangCompletion.envArgs;
		final boolean library = !PlatformDetector.platform.equals("Console");
		new AsyncTask<Object, Object, String>()
		{
			@Override
			protected String doInBackground(Object... params)
			{
				StringBuffer output = new StringBuffer();
				if (runShell(shell, file.getParentFile(), "export " + env + "\n" + compile, output) == 0 && !library)
				{
					output.setLength(0);
					runShell(shell, file.getParentFile(), "export " + env + "\n" + program, output);
				}
				return output.toString();
			}

			@Override
			protected void onPostExecute(String output)
			{
				startActivity(new Intent(MainActivity.this, CompileOutput.class).putExtra("info", output));
			}
		}.execute();
	}

	/**
	 * Exports the compiled program of the open file as an APK, for the platform its includes
	 * show.
	 */
	private void export()
	{
		final File file = getFile();
		if (file == null)
			return;
		ClangCompletion.loadIncludeList(new Callbacks.StringListCallback()
		{
			@Override
			public void onStrings(List<String> includes)
			{
				PlatformDetector.detectPlatform(includes);
				String name = file.getName();
				Intent intent = new Intent(MainActivity.this, ExportActivity.class)
						.putExtra("mode", PlatformDetector.platform)
						.putExtra("flag", PlatformDetector.flags)
						.putExtra("path", file.getParent())
						.putExtra("name", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name)
						.putExtra("bin", ClangCompletion.replaceMacros(MainActivity.this, "(CIDE:BIN)", null, null, 0, null));
				startActivityForResult(intent, EXPORT);
			}
		});
	}

	/**
	 * Runs a script through the shell in a folder; its output and errors go to output.
	 */
	private static int runShell(String shell, File dir, String script, StringBuffer output)
	{
		try
		{
			Process process = Runtime.getRuntime().exec(new String[]{shell}, null, dir);
			StreamGobbler out = new StreamGobbler(process.getInputStream(), output);
			StreamGobbler err = new StreamGobbler(process.getErrorStream(), output);
			process.getOutputStream().write(script.getBytes());
			process.getOutputStream().close();
			int exit = process.waitFor();
			out.join();
			err.join();
			return exit;
		}
		catch (IOException | InterruptedException e)
		{
			output.append(e);
			return -1;
		}
	}

	/**
	 * Keeps the text of the tab being left when it has unsaved edits, then loads the new tab's.
	 */
	@Override
	public void onTabChanged(String tag)
	{
		App app = (App) getApplication();
		if (editor.isModified())
			app.putValue(editor.getFilePath(), editor.getText());
		LanguageProvider.setLanguage(languageFor(tag));
		ClangCompletion.setCompileOptions(tag);
		if ("New".equals(tag))
		{
			CharSequence text = app.getValue(tag);
			editor.setText(text == null ? "" : text, tag);
		}
		else
			new OpenFileTask(this, new Callbacks.EntryChangeListener()
			{
				@Override
				public void onEntryChanged(String path, boolean fromFile, CharSequence content)
				{
					editor.onEntryChanged(path, fromFile, content);
					if (pendingLocation != null && pendingLocation.startsWith(path + ":"))
						showLocation(pendingLocation);
				}
			}, tag).execute((Object[]) new String[]{tag});
	}

	/**
	 * Opens the file of a "file:line:column..." location (or a bare path) and puts the caret
	 * there; the column counts bytes, as clang's do.
	 */
	private void showLocation(String location)
	{
		Matcher matcher = Pattern.compile("^(.*?):(\\d+):(\\d+)").matcher(location);
		boolean hasLine = matcher.find();
		String path = hasLine ? matcher.group(1) : location;
		if (!path.equals(editor.getFilePath()))
		{
			pendingLocation = location;
			openFile(new File(path));
			return;
		}
		pendingLocation = null;
		if (!hasLine)
			return;
		EditorBuffer document = (EditorBuffer) editor.getDocument();
		int line = Integer.parseInt(matcher.group(2));
		if (document.getLineOffset(line - 1) < 0)
			return;
		editor.moveCaret(document.byteToCharIndex(line, Integer.parseInt(matcher.group(3))));
		editor.requestFocus();
	}

	/**
	 * Asks clang what is at a position of the open file, once the code is handed over.
	 */
	abstract class GoToTask implements Runnable
	{
		final TextPosition position;

		GoToTask(TextPosition position)
		{
			this.position = position;
		}
	}

	/**
	 * Shows a list of locations; a tapped row opens its file there.
	 */
	class ShowListTask implements Runnable
	{
		private final ArrayList<String> items;
		private final boolean filterList;

		ShowListTask(ArrayList<String> items, boolean filterList)
		{
			this.items = items;
			this.filterList = filterList;
		}

		@Override
		public void run()
		{
			NavigationDialog.showDialog(MainActivity.this, items, filterList);
		}
	}

	/**
	 * Go to: the declaration and definition of what is at the caret.
	 */
	private void goToDeclaration()
	{
		final MainActivity mainActivity = this;
		String text = editor.getText();
		GoToTask task = new GoToTask(FileUtil.getCursorPosition(text, editor.getCaretPosition())) {
			@Override
			public void run() {
				ClangCompletion.updateCursor(this.position, new Callbacks.FileInfoCallback() {
					@Override
					public void onFileInfo(String diag, String inputFile, String content) {
						// Results are used only when they refer to the file still open.
						if (ClangCompletion.addSourceExtension(mainActivity.editor.getFilePath()).equals(inputFile)) {
							// Results are dropped if the editor text changed after the query, because they would
							// be stale.
							if (!content.equals(mainActivity.editor.getText().toString()))
								return;

							final ArrayList items = new ArrayList();
							if (diag.length() > 0) {
								// Each block separated by a blank line becomes one list entry.
								Collections.addAll(items, diag.split("\n\n"));
							}

							// The list is shown on the UI thread.
							mainActivity.runOnUiThread(mainActivity.new ShowListTask(items, false));
						}
					}
				});
			}
		};
		ClangCompletion.updateFileCode(ClangCompletion.addSourceExtension(editor.getFilePath()), text, task);
	}

	/**
	 * Formats the text with clang-format in the style of files/.clang-format (as if the file were
	 * there): the text goes in through StreamWriter, the errors out through StreamDrainer, and
	 * RecordApplier applies the replacements clang-format prints to the editor.
	 */
	private void format()
	{
		try
		{
			Process process = Runtime.getRuntime().exec(new String[]{FormatterPath.getPath(), "-output-replacements-xml",
					"-style=file", "-assume-filename=" + new File(getFilesDir(), new File(editor.getFilePath()).getName())});
			new StreamWriter(editor.getBytes(), process.getOutputStream());
			new StreamDrainer(process.getErrorStream());
			String records = FileUtil.readStream(process.getInputStream());
			process.waitFor();
			new RecordApplier(records, editor).applyRecords();
		}
		catch (IOException | InterruptedException e)
		{
			Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The find bar: a SearchView whose query EditorBuffer marks in the text, offering the queries
	 * of the table recent as it is typed; the query is kept there when the bar closes.
	 */
	private void find()
	{
		final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		SQLiteDatabase db = RecentDb.getDatabase(this);
		String[] columns = new String[]{"_id", "string", "timestamp"};
		SimpleCursorAdapter suggestions = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[]{"string"}, new int[]{android.R.id.text1}, 0);
		suggestions.setStringConversionColumn(1);
		suggestions.setFilterQueryProvider(new SearchQueryProvider(db, "recent", columns, "string", "timestamp desc"));
		searchView.setSuggestionsAdapter(suggestions);
		searchView.setOnSuggestionListener(new SuggestionClickListener(searchView));
		searchView.setOnQueryTextListener((EditorBuffer) editor.getDocument());
		searchView.setIconifiedByDefault(false);
		final RecentInsertTask recent = new RecentInsertTask(searchView, db);
		startSupportActionMode(new android.support.v7.view.ActionMode.Callback()
		{
			@Override
			public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu)
			{
				getMenuInflater().inflate(R.menu.find, menu);
				mode.setCustomView(searchView);
				findMode = mode;
				return true;
			}

			@Override
			public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu)
			{
				return false;
			}

			@Override
			public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item)
			{
				EditorBuffer buffer = (EditorBuffer) editor.getDocument();
				// a null query steps to the next match (submit) or the previous one (change)
				if (item.getItemId() == R.id.find_next)
					buffer.onQueryTextSubmit(null);
				else
					buffer.onQueryTextChange(null);
				return true;
			}

			@Override
			public void onDestroyActionMode(android.support.v7.view.ActionMode mode)
			{
				findMode = null;
				recent.query = searchView.getQuery().toString();
				recent.run();
				((EditorBuffer) editor.getDocument()).onQueryTextChange("");
			}
		});
		searchView.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.save:
				save();
				return true;
			case R.id.run:
				compileAndRun();
				return true;
			case R.id.export:
				export();
				return true;
			case R.id.settings:
				SettingsActivity.start(this, SETTINGS);
				return true;
			case R.id.goto_line:
				GotoLineDialog.showDialog(this);
				return true;
			case R.id.go_to:
				goToDeclaration();
				return true;
			case R.id.names:
				ClangCompletion.loadNameList(new Callbacks.StringListCallback()
				{
					@Override
					public void onStrings(List<String> names)
					{
						new ShowListTask(new ArrayList<String>(names), true).run();
					}
				});
				return true;
			case R.id.includes:
				ClangCompletion.loadIncludeList(new Callbacks.StringListCallback()
				{
					@Override
					public void onStrings(List<String> includes)
					{
						PlatformDetector.detectPlatform(includes);
						new ShowListTask(new ArrayList<String>(includes), true).run();
					}
				});
				return true;
			case R.id.format:
				format();
				return true;
			case R.id.find:
				find();
				return true;
			case R.id.editor_settings:
				SettingsDialog.showDialog(this);
				return true;
			case R.id.format_settings:
				FormatSettingsDialog.showDialog(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void openMenu(View view)
	{
		openOptionsMenu();
	}

	@Override
	public boolean isModified(String path)
	{
		return ((App) getApplication()).getValue(path) != null
				|| path.equals(editor.getFilePath()) && editor.isModified();
	}

	@Override
	public void onTapCurrentTab(View view)
	{
	}

	@Override
	public void onTabClosed(String path)
	{
		((App) getApplication()).removeValue(path);
	}

	/**
	 * Opens the file in its tab and records it among the recent files.
	 */
	@Override
	public boolean openFile(File file)
	{
		String path = file.getPath();
		SQLiteDatabase db = RecentDb.getDatabase(this);
		ContentValues values = new ContentValues();
		values.put("string", path);
		values.put("timestamp", System.currentTimeMillis());
		db.insertWithOnConflict("recentFile", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		tabs.openTab(path);
		return true;
	}

	@Override
	public File getFile()
	{
		String path = editor.getFilePath();
		return path.startsWith("/") ? new File(path) : null;
	}

	/**
	 * Writes every text with unsaved edits through App.
	 */
	@Override
	public void save()
	{
		App app = (App) getApplication();
		String path = editor.getFilePath();
		if (editor.isModified())
			app.putValue(path, editor.getText());
		// A new text and one another app gave are saved under a name the user picks.
		if (app.getValue(path) != null && ("New".equals(path) || path.startsWith("content:")))
			CreateFileDialog.showSaveFileDialog(this, path);
		tabs.showSavedMessage();
		savedPaths.clear();
		app.saveAll(this);
		for (String saved : savedPaths)
			app.removeValue(saved);
	}

	@Override
	public boolean shouldSave(String path, CharSequence content)
	{
		return !path.startsWith("content:");
	}

	@Override
	public void onSaved(String path, CharSequence content)
	{
		savedPaths.add(path);
		if (path.equals(editor.getFilePath()))
			editor.setModified(false);
	}

	/**
	 * The text actions on a view that edits through its input connection: cut, copy, paste and
	 * select all.
	 */
	@Override
	public void startActionModeByView(final View v)
	{
		v.startActionMode(new ActionMode.Callback()
		{
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				menu.add(0, android.R.id.cut, 0, android.R.string.cut);
				menu.add(0, android.R.id.copy, 0, android.R.string.copy);
				menu.add(0, android.R.id.paste, 0, android.R.string.paste);
				menu.add(0, android.R.id.selectAll, 0, android.R.string.selectAll);
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				v.onCreateInputConnection(new EditorInfo()).performContextMenuAction(item.getItemId());
				mode.finish();
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
			}
		});
	}

	@Override
	public ProjectData getProjectData()
	{
		return projectData;
	}

	@Override
	public void handleResult(Object result)
	{
	}

	/**
	 * The find bar goes to the previous and next match only when the text has matches (or errors,
	 * which EditorBuffer counts with them).
	 */
	@Override
	public void updateActionMode(EditorBuffer buffer)
	{
		if (findMode == null)
			return;
		findMode.getMenu().findItem(R.id.find_previous).setEnabled(buffer.hasErrors());
		findMode.getMenu().findItem(R.id.find_next).setEnabled(buffer.hasErrors());
	}

	@Override
	public boolean isProjectOpen(File file)
	{
		return projectData != null;
	}
}
