/*
 * Bridges the editor to the native clang service in ClangAPI for completion, diagnostics, cursor
 * and selection queries, and to a plain word list when clang is off. buildCompilerFlags turns the
 * user's compiler settings into flag strings, and setCompileOptions turns those into the clang
 * option array and include path for the detected C or C++ mode. Every editor query goes through an
 * AsyncTask whose background step calls ClangAPI and whose onPostExecute hands the result to a
 * callback on the UI thread. setCurrentTask cancels the previous query, so only the latest one
 * reports back. State is static and shared, including the last code sent to clang.
 */
package org.caltevan.cide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.myopicmobile.mywarrior.common.CLanguage;
import com.myopicmobile.mywarrior.common.CppLanguage;
import com.myopicmobile.mywarrior.common.LanguageProvider;
import com.myopicmobile.mywarrior.common.TextPosition;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.c.ide.R;
import org.c.ide.Callbacks.FileInfoCallback;
import org.c.ide.Callbacks.StringArrayCallback;
import org.c.ide.Callbacks.StringListCallback;
import org.melralin.ClangAPI;
import org.caltevan.common.ElapsedTimer;
import org.caltevan.common.MimeTypes;
import org.caltevan.common.PairList;
import org.caltevan.common.PlatformDetector;
import org.caltevan.common.ProjectData;
import org.caltevan.edit.callback.CursorState;
import org.caltevan.edit.callback.EditorView;
import org.caltevan.util.FileUtil;
import org.caltevan.util.IncludeCompletions;

@SuppressLint("StaticFieldLeak")
public class ClangCompletion {
	/**
	 * Starts true and only becomes false once setCompileOptions sees a new buffer or a C, C++ or
	 * header file, so completion falls back to plain words until then.
	 */
	public static boolean clangDisabled = true;
	public static boolean sourceMode;
	public static String cMimeType = MimeTypes.getMimeType("c");
	public static String cppMimeType = MimeTypes.getMimeType("cpp");
	public static String hMimeType = MimeTypes.getMimeType("h");
	public static String hppMimeType = MimeTypes.getMimeType("hpp");
	public static String javaMimeType = MimeTypes.getMimeType("java");
	public static boolean completionEnabled = true;
	/**
	 * Fixed leading options; setCompileOptions keeps the first baseOptionCount entries and appends
	 * the flags parsed from the user's settings after them.
	 */
	private static String[] clangOptions = new String[]{
		"-working-directory", ".",
		"-D__ANDROID__",
		"-U__MMX__",
		"-U__SSE__",
		"-U__SSE2__",
		"-fspell-checking",
		"-Wno-sentinel",
		"-Wno-unknown-attributes",
		"-fdiagnostics-parseable-fixits",
	};
	private static int baseOptionCount = clangOptions.length;
	private static String[] noItems = new String[0];
	private static String includePath = "";
	/**
	 * Holds at most one task after each setCurrentTask call, so only the newest clang query can
	 * reach its onPostExecute.
	 */
	private static ArrayList<AsyncTask> runningTasks = new ArrayList<AsyncTask>();
	/**
	 * The file name and text last sent to clang; written on the background thread and handed to
	 * FileInfoCallback so callers know which code a result belongs to.
	 */
	private static String currentFile = "";
	private static String currentCode = "";
	private static boolean cxxMode;
	/**
	 * Set once a C or C++ source file is opened; header files are then parsed as non-source
	 * (sourceMode false).
	 */
	private static boolean sourceSelected;
	private static File lastIncludeDir;
	private static PairList.Pair[] snippets;
	/**
	 * lastModified of snippet.json at the last parse; starts at 0, which is also what lastModified
	 * gives for a missing file, so a missing file is not read.
	 */
	private static long snippetModified;
	private static IncludeCompletions popupHandler;
	private static String toolchainPrefix;
	public static String cFlags, cxxFlags, envArgs, envFlags;
	private static String ldFlags, cStrippedFlags, cxxStrippedFlags;
	public static int completionStart;
	/**
	 * Not registered with setCurrentTask, so a later query cannot cancel an option update.
	 */
	private static void applyClangOptions(String[] options, Runnable done) {
		new AsyncTask(){
			@Override
			protected Object doInBackground(Object[] objects) {
				ElapsedTimer timer = new ElapsedTimer("updateOption");
				ClangAPI.updateOption(options);
				timer.logElapsed(null);
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				if (done != null) {
					done.run();
				}
			}
		}.execute();
	}
	/**
	 * The CompletionTask runs only after the new text has been pushed to clang, because it is the
	 * callback that updateFileCode runs in onPostExecute.
	 */
	private static void showCompletionPopup(EditorView view, CharSequence text, final int wordStart) {
		updateFileCode(addSourceExtension(view.getFilePath()), text.toString(), new CompletionTask(view, wordStart));
	}
	public static void loadIncludeList(final StringListCallback listener) {
		setCurrentTask(new AsyncTask<Object,Object,List<String>>(){
			@Override
			protected List<String> doInBackground(Object[] objects) {
				ElapsedTimer timer = new ElapsedTimer("IncludeList");
				// Passes command 6 with a zero position; the reply is one entry per line, and an
				// empty reply gives an empty list.
				String list = ClangAPI.updatePosition(6, 0, 0);
				ArrayList<String> items = new ArrayList<String>();
				if (list.length() > 0) {
					Collections.addAll(items, list.split("\n"));
					timer.logElapsed(null);
				}
				return items;
			}
			@Override
			protected void onPostExecute(List<String> result) {
				if (listener != null) { listener.onStrings(result); }
			}
		}.execute());
	}
	static void requestDiagnostics(String fileName, boolean sourceMode, final StringArrayCallback listener) {
		setCurrentTask(new AsyncTask<DiagnosticRequest,Object,DiagnosticRequest>() {
			@Override
			protected DiagnosticRequest doInBackground(DiagnosticRequest[] objects) {
				ElapsedTimer timer = new ElapsedTimer("DiagnostcTask");
				// With no listener the native call is skipped and the request is returned with no
				// lines.
				if (objects[0].listener != null) {
					String contents = ClangAPI.updatePosition(3, 0, 0);
					if (TextUtils.isEmpty(contents)) {
						objects[0].lines = new String[0];
					} else {
						// Paths containing "/./" are collapsed to "/" before the text is split
						// into entries on "~~".
						objects[0].lines = contents.replace("/./", "/").split("~~");
					}
				}
				timer.logElapsed(null);
				return objects[0];
			}
			@Override
			protected void onPostExecute(DiagnosticRequest request) {
				if (request.listener != null) {
					request.listener.onStrings(request.lines);
				}
			}
		}.execute(new DiagnosticRequest(fileName, sourceMode, listener)));
	}
	/**
	 * Cancelling with false lets a running native call finish, but AsyncTask then calls
	 * onCancelled instead of onPostExecute, so a superseded task never delivers its result.
	 */
	public static void setCurrentTask(AsyncTask task) {
		for (AsyncTask runningTask : runningTasks) {
			if (runningTask != null) {
				runningTask.cancel(false);
			}
		}
		runningTasks.clear();
		runningTasks.add(task);
	}
	/**
	 * Each option maps to an on/off pair of command codes, for example "sort" on sends 14 and off
	 * sends 15; any other option returns without starting a task.
	 */
	static void setSortOption(String option, boolean on) {
		int code = 0;
		switch (option) {
			case "sort":
				code = (on ? 14 : 15);
				break;
			case "skipRanges":
				code = (on ? 16 : 17);
				break;
			default:
				return;
		}
		setCurrentTask(new AsyncTask<Integer,Object,Object>(){
			@Override
			protected Object doInBackground(Integer[] integers) {
				ClangAPI.updatePosition(integers[0], 0, 0);
				return null;
			}
		}.execute(code));
	}
	/**
	 * The start position is sent with flag 0 and the end with flag 1, both before the command
	 * itself, so the command sees the positions just set; a null position is not sent.
	 */
	public static void updatePositions(final int command, TextPosition start, TextPosition end, final FileInfoCallback callback) {
		setCurrentTask(new AsyncTask() {
			FileInfoCallback callback;
			@Override
			protected Object doInBackground(Object[] arguments) {
				ElapsedTimer timer = new ElapsedTimer("updateCommand");
				int command = (int)arguments[0];
				TextPosition start = (TextPosition)arguments[1];
				TextPosition end = (TextPosition)arguments[2];
				// The callback comes through the execute arguments and is stored in a field of the
				// task, because onPostExecute needs it.
				callback = (FileInfoCallback)arguments[3];
				if (start != null) {
					ClangAPI.updatePosition(start.getLine(), start.getColumn(), 0);
				}
				if (end != null) {
					ClangAPI.updatePosition(end.getLine(), end.getColumn(), 1);
				}
				String result = ClangAPI.updatePosition(command, 0, 0);
				timer.logElapsed(null);
				return result;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (callback != null) {
					callback.onFileInfo((String) result, currentFile, currentCode);
				}
			}
		}.execute(command, start, end, callback));
	}
	/**
	 * Filters the current clang results by the typed prefix, with snippets put in front; filtering
	 * is disabled when the view reports it off.
	 */
	public static void showFilteredCompletions(EditorView view, int wordStart, String prefix) {
		CompletionCallback callback = new CompletionCallback(view, wordStart);
		loadFilteredSnippets(view.getContext(), prefix, !view.isFilterEnabled(), callback);
	}
	public static void loadNameList(final StringListCallback listener) {
		setCurrentTask(new AsyncTask() {
			@Override
			protected List<String> doInBackground(Object[] objects) {
				ElapsedTimer timer = new ElapsedTimer("showNames");
				String text = ClangAPI.updatePosition(4, 0, 0);
				ArrayList<String> names = new ArrayList<String>();
				if (text.length() > 0) {
					// Entries in the reply are separated by blank lines, so one entry may span
					// several lines.
					Collections.addAll(names, text.split("\n\n"));
				}
				timer.logElapsed(null);
				return names;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (listener != null) { listener.onStrings((List<String>) result); }
			}
		}.execute());
	}
	/**
	 * snippet.json is parsed again only when its modification time changes, and the cached
	 * snippets are passed to the task as its execute arguments.
	 */
	private static void loadFilteredSnippets(Context context, final String prefix, final boolean filter, final StringListCallback listener) {
		File snippetFile = new File(context.getFilesDir(), "snippet.json");
		if (snippetFile.lastModified() != snippetModified) {
			snippetModified = snippetFile.lastModified();
			// An empty file gives no snippets; one that cannot be read or parsed keeps the last ones.
			try (FileReader reader = new FileReader(snippetFile)) {
				PairList parsed = new Gson().fromJson(reader, PairList.class);
				@SuppressWarnings("unchecked")
				ArrayList<PairList.Pair> list = parsed == null ? new ArrayList<PairList.Pair>() : parsed.pairs;
				snippets = list.toArray(new PairList.Pair[list.size()]);
			} catch (IOException | JsonParseException e) {
				e.printStackTrace();
			}
		}
		setCurrentTask(new AsyncTask() {
			@Override
			protected List<String> doInBackground(Object[] objects) {
				ElapsedTimer timer = new ElapsedTimer("setFilterString-" + prefix);
				int resultCount = ClangAPI.setFilterString(prefix, filter);
				ArrayList<String> values = new ArrayList<String>();
				String info = "";
				// hint entries at the end of the results are joined into one item
				while (resultCount > 0) {
					// ClangAPI.getString is read by index, so lowering resultCount here keeps the
					// hint lines out of the normal entries below.
					String line = ClangAPI.getString(resultCount - 1);
					if (!line.contains("提示")) { break; }
					info += "\n" + line.split("↔")[0];
					--resultCount;
				}
				// Example: 120 clang results and 5 snippets give min(100, 125) = 100; with hint
				// text the cap drops to 99, so snippets fill indexes 0 to 4 and clang results 0 to
				// 93 fill the rest, and "..." is appended because 125 > 99.
				int preCount = (objects == null) ? 0 : objects.length;
				int totalCount = Math.min(100, resultCount + preCount);
				if (info.length() > 0) {
					values.add(info.trim());
					if (totalCount == 100) {
						--totalCount;
					}
				}
				for (int i = 0; i < totalCount; ++i) {
					String value;
					if (i < preCount && objects != null) {
						PairList.Pair pair = (PairList.Pair) objects[i];
						// A snippet is shown only if both key and value are set and its key
						// contains the prefix; a skipped snippet is not replaced by an extra clang
						// entry.
						if (TextUtils.isEmpty(pair.key) || TextUtils.isEmpty(pair.value)
							|| !pair.key.contains(prefix)) { continue; }
						// Snippets use the same "↔" separator as clang entries, with the inserted
						// text before it and the key after it.
						value = pair.value + "↔" + pair.key;
						if (values.contains(value)) { continue; }
					} else {
						value = ClangAPI.getString(i - preCount);
					}
					values.add(value);
				}
				if (resultCount + preCount > totalCount) {
					values.add("...");
				}
				timer.logElapsed("realCount: " + resultCount);
				return values;
			}

			@Override
			protected void onPostExecute(Object result) {
				if (listener != null) {
					listener.onStrings((List<String>) result);
				}
			}
		}.execute((Object[])snippets));
	}
	/**
	 * The query is sent only when the cursor reports isAtEnd; otherwise the task cancels itself,
	 * so onPostExecute and the callback are not run.
	 */
	static void updateCompletionPosition(final CursorState cursor, final FileInfoCallback callback) {
		setCurrentTask(new AsyncTask() {
			FileInfoCallback callback;
			int line;
			int column;

			@Override
			protected String doInBackground(Object[] objects) {
				callback = ((FileInfoCallback[])objects)[0];
				if (cursor.isAtEnd()) {
					ElapsedTimer timer = new ElapsedTimer("updatePosition");
					line = cursor.getRow();
					column = cursor.getColumn();
					String result = ClangAPI.updatePosition(line, column, 0);
					timer.logElapsed(null);
					return result;
				}
				cancel(false);
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				callback.onFileInfo((String) result, currentFile, currentCode);
			}
		}.execute((Object[])new FileInfoCallback[]{callback}));
	}
	/**
	 * MODEARGS is replaced first so that macros inside the mode arguments are resolved by the
	 * later replacements; the directory macros are resolved only when a context is given.
	 */
	public static String replaceMacros(Context context, String flags, String src, String cppstd, int platform, CharSequence modeArgs) {
		if (context != null) {
			flags = flags.replace("(CIDE:MODEARGS)", (modeArgs == null) ? "" : modeArgs);
			String p = context.getFilesDir() + File.separator;
			flags = flags.replace("(CIDE:DATADIR)", p).replace("(CIDE:BIN)", p + "temp")
				.replace("(CIDE:GCCROOT)", p + "gcc" + File.separator);
		}
		// "-pie" is added only for platform 0 and on API 16 or higher.
		flags = flags.replace("(CIDE:PIE)", (platform == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? "-pie" : "")
			.replace("(CIDE:SRC)", (src == null) ? "" : src)
			.replace("(CIDE:CURSRCDIR)",".");
		// With no standard the whole "-std=(CIDE:STD)" is removed rather than leaving a bare
		// "-std="; with "c++14", "-std=(CIDE:STD)" becomes "-std=c++14".
		if (TextUtils.isEmpty(cppstd)) {
			flags = flags.replace("-std=(CIDE:STD)", "");
		} else {
			flags = flags.replace("(CIDE:STD)", cppstd);
		}
		return flags.replace("(CIDE:PREFIX)", (toolchainPrefix == null) ? "" : toolchainPrefix);
	}
	public static void updateSelection(TextPosition start, TextPosition end, FileInfoCallback callback) {
		updatePositions(7, start, end, callback);
	}
	public static void updateCursor(TextPosition position, FileInfoCallback callback) {
		updatePositions(5, position, null, callback);
	}
	/**
	 * Picks C or C++ mode from the file type, then rebuilds the clang options and include path
	 * from the stripped flags only when the mode changed or no include path is known yet; a null
	 * path always rebuilds.
	 */
	public static void setCompileOptions(String filePath) {
		if (popupHandler == null) {
			popupHandler = new IncludeCompletions();
		}
		if (filePath != null) {
			boolean curCppMode = cxxMode;
			if ("New".equals(filePath)) {
				curCppMode = LanguageProvider.getLanguage() instanceof CppLanguage;
				sourceMode = sourceSelected = true;
				clangDisabled = false;
				filePath = null;
			} else {
				String mime;
				// content: URIs get a MIME value that matches none of the checks below, so clang
				// is disabled for them.
				if (filePath.startsWith("content:")) {
					mime = "disable";
				} else {
					String ext = MimeTypes.getFileExtension(filePath);
					mime = MimeTypes.getMimeType(ext);
				}
				if (cppMimeType.equals(mime)) {
					curCppMode = true;
					sourceMode = sourceSelected = true;
					clangDisabled = false;
				} else if (cMimeType.equals(mime)) {
					curCppMode = false;
					sourceMode = sourceSelected = true;
					clangDisabled = false;
				} else if (hMimeType.equals(mime) || hppMimeType.equals(mime)) {
					// A header keeps the current C or C++ mode and is parsed as source only while
					// no source file has been selected.
					sourceMode = !sourceSelected;
					clangDisabled = false;
				} else {
					clangDisabled = true;
					sourceMode = false;
					return;
				}

			}
			if (curCppMode != cxxMode || TextUtils.isEmpty(includePath)) {
				cxxMode = curCppMode;
			} else {
				popupHandler.configure(cxxMode, includePath, filePath);
				return;
			}
		}
		// Example: stripped flags "-I /a -I/b -O2 main.c" give includePath ":/a:/b"; the -I
		// arguments stay in the option list, while "main.c" is dropped if it names an existing
		// file.
		String flags = (cxxMode ? cxxStrippedFlags : cStrippedFlags);
		includePath = "";
		if (flags != null) {
			String[] args = FileUtil.splitArguments(flags);
			ArrayList<String> list = new ArrayList<String>();
			boolean include = false;
			for (String arg : args) {
				boolean skip = false;
				if (arg.equals("-I")) {
					include = true;
				} else if (arg.startsWith("-I")) {
					includePath += File.pathSeparator + arg.substring(2);
				} else if (include) {
					includePath += File.pathSeparator + arg;
					include = false;
				} else {
					skip = (!arg.startsWith("-") && new File(arg).isFile());
				}
				if (!skip) { list.add(arg); }
			}
			if (args.length != list.size()) {
				args = list.toArray(new String[list.size()]);
			}
			// The array is reallocated only when the size changes; the base options are copied
			// each time, because the old array is replaced.
			if (clangOptions.length != baseOptionCount + args.length) {
				String[] temp = new String[baseOptionCount + args.length];
				System.arraycopy(clangOptions, 0, temp, 0, baseOptionCount);
				clangOptions = temp;
			}
			System.arraycopy(args, 0, clangOptions, baseOptionCount, args.length);
		}
		// The clang options are always updated here, even when flags is null, in which case the
		// array from the last build is sent again.
		applyClangOptions(clangOptions, null);
		popupHandler.configure(cxxMode, includePath, filePath);
	}
	/**
	 * The text is sent to clang only when the file name or content differs from the last upload,
	 * so repeated completion requests on unchanged text skip the native parse.
	 */
	public static void updateFileCode(String fileName, String content, final Runnable callback) {
		setCurrentTask(new AsyncTask(){
			@Override
			protected Object doInBackground(Object[] objects) {
				ElapsedTimer timer = new ElapsedTimer("updateFileCode");
				String fileName = objects[0].toString();
				String docCode = objects[1].toString();
				if (!fileName.equals(currentFile) || !docCode.equals(currentCode)) {
					ClangAPI.updateFileCode(fileName, docCode, sourceMode);
					currentFile = fileName;
					currentCode = docCode;
				}
				timer.logElapsed(null);
				return objects[2];
			}
			@Override
			protected void onPostExecute(Object result) {
				// The callback travels through the arguments and back as the result; a null
				// callback is simply not run.
				if (result instanceof Runnable) {
					((Runnable)result).run();
				}
			}
		}.execute(fileName, content, callback));
	}
	/**
	 * Tries three cases in order: the include popup when the view's context check starts
	 * completion, absolute path completion when startIndex[2] is set, and identifier completion
	 * otherwise.
	 */
	public static boolean showCompletions(int cursor, boolean force, EditorView view) {
		if (!clangDisabled) {
			//noinspection StringBufferMayBeStringBuilder
			StringBuffer row = new StringBuffer();
			int[] startIndex = new int[3];
			if (view.beginCompletion(view.extractContext(row, startIndex))) {
				if (popupHandler != null) {
					popupHandler.setPrefix(row.toString());
					popupHandler.setDirectoryMode(startIndex[1] == 1);
					view.setWordStart(startIndex[0]);
					view.setData(popupHandler.getItems());
					view.showCompletion(startIndex[0], null);
					return true;
				}
				Log.v("ClangTask","isIncludeMode", new Throwable("popupStart"));
				return false;
			}
			if (startIndex[2] != -1) {
				String path = row.toString();
				// A row ending in a newline or the path-list separator has no path being typed, so
				// the popup is closed.
				if (path.endsWith("\n") || path.endsWith(File.pathSeparator)) {
					view.hideCompletion();
					return false;
				}
				// The path starts after the last separator in the row, either the path-list
				// separator or a newline, whichever index is larger. If neither occurs, lastIndexOf
				// gives -1 and pos is 0.
				int pos = Math.max(path.lastIndexOf(File.pathSeparatorChar),path.lastIndexOf('\n')) + 1;
				// Only absolute paths are completed. Example: row "foo:/sys/cl" gives pos 4, path
				// "/sys/cl", word start moved by 4, directory "/sys" and name prefix "cl".
				if (path.charAt(pos) == File.separatorChar) {
					if (pos > 0) {
						startIndex[0] = startIndex[0] + pos;
						path = path.substring(pos);
					}
					File file = new File(path);
					File dir = path.endsWith(File.separator) ? file : file.getParentFile();
					Log.v("ClangTask", "file: " + file);
					Log.v("ClangTask", "PATH: " + dir);
					if (dir != null && dir.exists()) {
						if (view.setWordStart(startIndex[0])) {
							lastIncludeDir = null;
						}
						String fileName = path.endsWith(File.separator) ? "" : file.getName();
						if (dir.equals(lastIncludeDir)) {
							view.showCompletion(startIndex[0], fileName);
							return true;
						}
						// list() gives null when the directory cannot be read; for the root
						// directory three fixed entries are offered instead.
						String[] dirList = dir.list();
						// special handling for root directory
						if (dirList == null) {
							if (dir.toString().equals(File.separator)) {
								File root = Environment.getRootDirectory();
								File scard = Environment.getExternalStorageDirectory();
								dirList = new String[] {
									root.getName() + "↔" + root,
									scard.getName() + "↔" + scard,
									"sdcard↔/sdcard"
								};
							} else {
								dirList = new String[0];
							}
						}
						for (int i = 0; i < dirList.length; ++i) {
							if (!dirList[i].contains("↔")) {
								// Entries are stored as name↔full path, and "//" is collapsed so
								// listing "/" gives "/x" instead of "//x".
								dirList[i] = dirList[i] + "↔" + (dir + File.separator + dirList[i]).replace("//","/");
								Log.v("ClangTask", "PATH: names -> " + dirList[i]);
							}
						}
						view.setData(dirList);
						view.showCompletion(startIndex[0], fileName);
						Log.v("ClangTask", "PATH: name -> " + fileName);
						view.beginCompletion(true);
						return true;
					}
					if (view.isCompletionVisible()) {
						view.hideCompletion();
					}
				}
				return false;
			}
		}
		CharSequence text = view.getText();
		int start = FileUtil.findIdentifierStart(text, cursor);
		// Completion starts when at least one identifier character has been typed before the
		// cursor, or when forced.
		boolean typing = cursor > start || force;
		if (!view.beginCompletion(typing)) {
			view.setData(noItems);
			view.showCompletion(start, null);
			return false;
		} else {
			CharSequence search = text.subSequence(start, cursor);
			if (!clangDisabled) {
				if (!view.isCompletionAllowed()) { return false; }
				// A true setWordStart starts a new word: the progress view is shown and the code
				// is reparsed. Otherwise the popup's results are only filtered by what has been
				// typed.
				if (view.setWordStart(start)) {
					View popupView = view.getAnchorView();
					View progress = popupView.getRootView().findViewById(R.id.popup_ing);
					progress.setVisibility(View.VISIBLE);
					showCompletionPopup(view, text, start); // fires a runnable
				} else if (view.isFilterEnabled()) {
					showFilteredCompletions(view, start, search.toString());
				}
			} else {
				// Without clang the word list is rebuilt only while the popup is hidden, from the
				// language keywords plus identifiers in the text, sorted and without duplicates by
				// the TreeSet.
				if (!view.isCompletionVisible()) {
					view.setWordStart(start);
					Matcher matcher = FileUtil.WORD_PATTERN.matcher(text);
					Set<String> wordSet = new TreeSet<String>();
					LanguageProvider.getLanguage().addKeywords(wordSet);
					while (matcher.find()) {
						// Skips the word being typed, which starts at start, and matches that do
						// not begin with an identifier start character, such as numbers.
						if (matcher.start() == start || !Character.isJavaIdentifierStart(text.charAt(matcher.start()))) { continue; }
						wordSet.add(matcher.group());
					}
					view.setData(wordSet.toArray(new String[wordSet.size()]));
				}
				view.showCompletion(start, search);
			}
			return true;
		}
	}
	public static String addSourceExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		int slash = fileName.lastIndexOf(File.separator);
		// dot <= slash means the last path segment has no dot, including when both are -1.
		// Example: "/a.b/main" has dot 2 and slash 4, so ".cpp" or ".c" is appended by language;
		// other languages leave the name unchanged.
		if (dot <= slash) {
			if (LanguageProvider.getLanguage() instanceof CppLanguage) {
				fileName += ".cpp";
			} else if (LanguageProvider.getLanguage() instanceof CLanguage) {
				fileName += ".c";
			}
		}
		return fileName;
	}
	public static void initClang(Activity activity, ProjectData projectData) {
		// With a project no library bits are passed, so only the platform arguments are added;
		// without one, the detected library bits are used.
		buildCompilerFlags(activity, null, projectData != null ? 0 : PlatformDetector.flags);
	}
	public static void buildCompilerFlags(Context context, String sourceFile, int flags) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// note: these do not have macros resolved
		String c_arg = prefs.getString("c_arg", context.getString(R.string.c_arg)).trim();
		String cxx_arg = prefs.getString("cxx_arg", context.getString(R.string.cxx_arg)).trim();
		String mode_args = "";
		String env = prefs.getString("env", context.getString(R.string.env));
		// find out the SDK
		int platform = 0;
		// Each detected platform adds its own argument setting; the numbers matter to
		// replaceMacros, which adds "-pie" only for platform 0.
		switch (PlatformDetector.platform) {
			case "SDL":
				mode_args += " " + prefs.getString("sdl_arg", context.getString(R.string.sdl_arg)).trim();
				platform = 1;
				break;
			case "SDL2":
				mode_args += " " + prefs.getString("sdl2_arg", context.getString(R.string.sdl2_arg)).trim();
				platform = 2;
				break;
			case "VR":
				mode_args += " " + prefs.getString("vr_arg", context.getString(R.string.vr_arg)).trim();
				platform = 4;
				break;
			case "Native":
				mode_args += " " + prefs.getString("native_arg", context.getString(R.string.native_arg)).trim();
				platform = 3;
				break;
		}
		
		// find out the libs
		if ((flags & 1) == 1) {
			mode_args += " " + prefs.getString("box2d_arg", context.getString(R.string.box2d_arg)).trim();
		}
		// The SDL and SDL2 library arguments are skipped when the platform already added them, so
		// they are not added twice.
		if (platform != 1 && (flags & 2) == 2) {
			mode_args += " " + prefs.getString("sdl_arg", context.getString(R.string.sdl_arg)).trim();
		}
		if (platform != 2 && (flags & 4) == 4) {
			mode_args += " " + prefs.getString("sdl2_arg", context.getString(R.string.sdl2_arg)).trim();
		}
		// strip out input/output options, then grab everything else
		String cFlagPlain = c_arg.replace("(CIDE:SRC)", "")
			.replace("(CIDE:BIN)", "").replace(" -o", "")
			.split(" ", 2)[1];
		String cxxFlagPlain = cxx_arg.replace("(CIDE:SRC)", "")
			.replace("(CIDE:BIN)", "").replace(" -o", "")
			.split(" ", 2)[1];
		ldFlags = (cFlagPlain + mode_args);
		String do_not_set = context.getString(R.string.do_not_set);
		String cppstd = prefs.getString("c_std", do_not_set);
		if (cppstd.equals(do_not_set)) {
			cppstd = null;
		}
		cFlags = (cFlagPlain + " " + mode_args);
		String mode_arg = prefs.getString("mode_arg", context.getString(R.string.mode_arg)).trim();
		cFlags = replaceMacros(context, cFlags, null, cppstd, platform, mode_arg);
		ldFlags = replaceMacros(context, ldFlags, sourceFile, null, platform, mode_arg).trim();
		envArgs = replaceMacros(context, env, sourceFile, null, platform, mode_arg).trim();
		ldFlags = (cxxFlagPlain + mode_args);
		cppstd = prefs.getString("cxx_std", do_not_set);
		// C has no default standard, so its -std option is removed, while C++ defaults to c++14.
		if (cppstd.equals(do_not_set)) {
			cppstd = "c++14";
		}
		cxxFlags = (cxxFlagPlain + " " + mode_args);
		cxxFlags = replaceMacros(context, cxxFlags, null, cppstd, platform, mode_arg);
		ldFlags = replaceMacros(context, ldFlags, sourceFile, null, platform, mode_arg).trim();
		String cDeps = "";
		// Removes -l and -Wl options with their argument (quoted or not), -shared and -pie, only
		// where they start a token, since clang parsing needs no link options. Example: "-O2 -lm
		// -Wl,-z -I/x" becomes "-O2 -I/x".
		for (String dep : cFlags.split("(?<![^\\s])((-l|-Wl)\\s*(\"[^\"]+\"|[^\\s]+)|-shared|-pie)\\s*")) {
			cDeps += dep;
		}
		cStrippedFlags = cDeps;
		String cxxDeps = "";
		for (String dep : cxxFlags.split("(?<![^\\s])((-l|-Wl)\\s*(\"[^\"]+\"|[^\\s]+)|-shared|-pie)\\s*")) {
			cxxDeps += dep;
		}
		cxxStrippedFlags = cxxDeps;
		// Each flag string is wrapped in double quotes so it stays a single argument when split.
		envFlags = "\"LDFLAGS=" + ldFlags + "\" \"CFLAGS=" + cFlags + "\" \"CXXFLAGS=" + cxxFlags + "\"";
		// A null path keeps the current mode and forces the clang options to be rebuilt from the
		// new stripped flags.
		setCompileOptions(null);
	}
	static void setupEnvironment(final Activity context, ProjectData proData) {
		final File toolFolder = context.getFilesDir();
		toolchainPrefix = GccInstaller.findToolchainPrefix(toolFolder, GccInstaller.getAbiIndex());
		// Without a toolchain prefix or plugin version the environment is not set and initClang is
		// not reached, so clang gets no compile options from here.
		if (toolchainPrefix == null) { return; }
		clangOptions[baseOptionCount-1] = "-I" + toolFolder + "/gcc/" + toolchainPrefix+"/include/ncurses";
		final String pluginVersion = GccInstaller.readPluginVersion(toolFolder);
		if (null == pluginVersion) { return; }

		new AsyncTask<String,Object,Object>(){
			@Override
			protected Object doInBackground(String[] objects) {
				String pluginVersion = objects[0];
				String prefix = objects[1];
				String root = objects[2];
				try {
					boolean hasTemp = true;
					File tmpDir = new File(root + "/tmpdir");
					// TMPDIR is set only when the tmpdir folder exists or could be created.
					if (!tmpDir.exists() && !tmpDir.mkdir()) {
						hasTemp = false;
					}
					// From API 21 Os.setenv is used, overwriting the include paths but not an
					// existing TMPDIR; older versions go through ClangAPI.putenv. Any exception is
					// ignored, leaving the variables set so far.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						String c_include = root+"/gcc/"+
							"lib/gcc/"+ prefix +"/"+ pluginVersion +"/include:"+
							root+"/gcc/"+"lib/gcc/"+ prefix +"/"+ pluginVersion +"/include-fixed:"+
							root+"/gcc/"+ prefix +"/include";
						Os.setenv("C_INCLUDE_PATH", c_include, true);
						c_include = root+"/gcc/"+ prefix +"/include/c++/"+ pluginVersion +":"+
							root+"/gcc/lib/gcc/"+ prefix +"/"+ pluginVersion +"/include:"+
							root+"/gcc/lib/gcc/"+ prefix +"/"+ pluginVersion +"/include-fixed:"+
							root+"/gcc/"+ prefix +"/include";
						Os.setenv("CPLUS_INCLUDE_PATH", c_include, true);
						if (hasTemp) { Os.setenv("TMPDIR", root + "/tmpdir", false); }
					} else {
						String c_path;
						c_path = root+"/gcc/"+
							"lib/gcc/"+ prefix +"/"+ pluginVersion +"/include:"+
							root+"/gcc/"+"lib/gcc/"+ prefix +"/"+ pluginVersion +"/include-fixed:"+
							root+"/gcc/"+ prefix +"/include";
						ClangAPI.putenv("C_INCLUDE_PATH=" + c_path);
						c_path = root+"/gcc/"+ prefix +"/include/c++/"+ pluginVersion +":"+
							root+"/gcc/lib/gcc/"+ prefix +"/"+ pluginVersion +"/include:"+
							root+"/gcc/lib/gcc/"+ prefix +"/"+ pluginVersion +"/include-fixed:"+
							root+"/gcc/"+ prefix +"/include";
						ClangAPI.putenv("CPLUS_INCLUDE_PATH=" + c_path);
						if (hasTemp) { ClangAPI.putenv("TMPDIR=" + root + "/tmpdir"); }
					}
				} catch (Exception e) {}
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				// The popup handler is set up with the mode and include path known when the
				// environment task ends.
				if (popupHandler == null) {
					popupHandler = new IncludeCompletions();
				}
				popupHandler.configure(cxxMode, includePath, null);
			}
		}.execute(pluginVersion, toolchainPrefix, toolFolder.toString());
		// Runs right after the environment task starts; with AsyncTask's default serial executor
		// the option update it queues runs after the environment variables are set.
		initClang(context, proData);
	}
}
