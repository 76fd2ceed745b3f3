/*
 * Drives the drawer's file list over a temporary proj folder holding a.c and an empty b.h. The
 * tests cover creating files and folders, saving an untitled text, renaming, deleting, copying a
 * path, selection, search, recent files and opening through another app. browse runs before each
 * test: it points Start at the folder, launches, leaves the first screen, opens the drawer and
 * closes RecentDb. main, list and rows read the current MainActivity, its file list and the names
 * in it. Results are checked against the disk, the current tab's tag, the clipboard and toasts.
 */
package org.caltevan.cide;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.c.ide.R;
import org.c.ide.Start;
import org.caltevan.cide.views.Tabs;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's jobs, done as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;
	private Start app;

	@Before
	public void browse() throws Exception
	{
		dir = tmp.newFolder("proj");
		Files.write(new File(dir, "a.c").toPath(), "int a;\n".getBytes(StandardCharsets.UTF_8));
		new File(dir, "b.h").createNewFile();
		app = new Start();
		// Set before launch so the drawer starts in proj.
		Start.directory(dir);
		app.launch();
		app.run("back");
		app.openDrawer();
		app.settle(300);
		RecentDb.close();
	}

	private MainActivity main()
	{
		return (MainActivity) app.top();
	}

	private ListView list()
	{
		return (ListView) main().findViewById(R.id.list);
	}

	private List<String> rows()
	{
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++)
			names.add(((File) list().getItemAtPosition(i)).getName());
		return names;
	}

	@Test
	public void newFileOpensInATabAndAnEmptyNameIsRefused() throws Exception
	{
		app.run("menu:新建");
		app.run("tap:新建");
		// With no name typed, creating is refused with a toast asking for the file name again.
		assertEquals("请重新输入文件名", ShadowToast.getTextOfLatestToast());
		app.run("menu:新建");
		app.run("type:main");
		app.run("tap:新建");
		// "main" typed without an extension creates main.c.
		assertTrue(new File(dir, "main.c").isFile());
		assertEquals(new File(dir, "main.c").getPath(), main().tabs.getCurrentTag());
		app.run("menu:新建");
		app.run("type:src");
		app.run("tap:文件夹");
		assertTrue(new File(dir, "src").isDirectory());
		// Only ".." and ".cide" are listed after the folder is created, so the list no longer
		// shows proj's a.c and b.h.
		assertEquals("[.., .cide]", rows().toString());
	}

	@Test
	public void aNewTextIsSavedAsAFileAndItsTabRetagged() throws Exception
	{
		main().editor.requestFocus();
		app.run("type:int x;");
		app.run("menu:保存");
		TextView name = (TextView) app.windows().get(app.windows().size() - 1).findViewById(R.id.file_name);
		// An untitled text offers "New" as the default name in the save dialog.
		assertEquals("New", name.getText().toString());
		name.setText("");
		// the folder's a.c is offered as the field shows names, relative to the folder
		app.run("type:a.");
		// Completion lists names relative to the folder, so "a." must offer "a.c", not its full
		// path.
		assertEquals("a.c", ((AutoCompleteTextView) name).getAdapter().getItem(0));
		name.setText("");
		app.run("type:x.c");
		app.run("tap:保存");
		assertEquals("int x;", new String(Files.readAllBytes(new File(dir, "x.c").toPath()), StandardCharsets.UTF_8));
		// Saving must retag the tab from "New" to the file's path.
		assertEquals(new File(dir, "x.c").getPath(), main().tabs.getCurrentTag());
	}

	@Test
	public void renameMovesTheFileAndItsTab() throws Exception
	{
		app.run("tap:a.c");
		app.run("drawer");
		app.run("longtap:a.c@list");
		app.run("tap:重命名");
		// The rename field is whatever holds focus in the list's window.
		TextView edit = (TextView) list().findViewById(android.R.id.text1).getRootView().findFocus();
		// "~/moved.c" is expected to land at home/moved.c under the app's files folder.
		edit.setText("~/moved.c");
		// DONE on the field submits the new name, then OK confirms.
		edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		app.settle(300);
		app.run("tap:OK");
		File moved = new File(main().getFilesDir(), "home/moved.c");
		assertTrue(moved.isFile());
		assertFalse(new File(dir, "a.c").exists());
		assertEquals(moved.getPath(), main().tabs.getCurrentTag());
	}

	@Test
	public void deleteAsksThenDeletesAndClosesTheTab() throws Exception
	{
		app.run("tap:a.c");
		app.run("drawer");
		app.run("longtap:a.c@list");
		app.run("menu:删除");
		app.run("tap:OK");
		assertFalse(new File(dir, "a.c").exists());
		assertFalse(rows().contains("a.c"));
		// With its file gone, the tab must fall back to the untitled "New".
		assertEquals("New", main().tabs.getCurrentTag());
	}

	@Test
	public void copyPathSelectAllInvertAndCount() throws Exception
	{
		app.run("longtap:a.c@list");
		app.run("tap:复制路径");
		ClipboardManager clip = (ClipboardManager) main().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(new File(dir, "a.c").getPath(), clip.getPrimaryClip().getItemAt(0).getText().toString());
		app.run("longtap:a.c@list");
		app.run("menu:全选");
		// Two items are checked, a.c and b.h; the ".." row is not counted.
		assertEquals(2, list().getCheckedItemCount());
		// The count 2 must also be shown on screen.
		app.find("2");
		app.run("menu:反选");
		assertEquals(0, list().getCheckedItemCount());
	}

	@Test
	public void typingFiltersAndSubmittingFindsWithBusybox() throws Exception
	{
		new File(dir, "sub").mkdir();
		new File(dir, "sub/deep file.c").createNewFile();
		SearchView search = (SearchView) main().findViewById(R.id.project_bar_search);
		search.setIconified(false);
		search.setQuery("b.", false);
		app.settle(300);
		// "b." keeps only ".." and b.h, so the filter matches parts of names.
		assertEquals("[.., b.h]", rows().toString());
		search.setQuery("a.", false);
		app.settle(300);
		assertEquals("[.., a.c]", rows().toString());
		// Submitting must also search subfolders: "deep *.c" has to match "deep file.c", space
		// included, inside sub.
		search.setQuery("deep *.c", true);
		app.settle(1500);
		assertEquals("[deep file.c]", rows().toString());
		// The found row's folder "sub" must be shown too.
		app.find("sub");
	}

	@Test
	public void recentFilesListTheOpenedNewestFirstAndReopen() throws Exception
	{
		app.run("tap:a.c");
		app.run("drawer");
		app.run("tap:b.h");
		app.run("drawer");
		app.run("menu:最近文件");
		app.find("上次打开");
		List<String> shown = new ArrayList<>();
		// Two getParent steps from the found row's text view reach the recent-files ListView.
		ListView recent = (ListView) app.find(new File(dir, "a.c").getPath()).getParent().getParent();
		for (int i = 0; i < recent.getCount(); i++)
			shown.add(((android.database.Cursor) recent.getItemAtPosition(i)).getString(1));
		// b.h, opened last, must come first.
		assertEquals("[" + new File(dir, "b.h") + ", " + new File(dir, "a.c") + "]", shown.toString());
		recent.setFilterText("b.h");
		app.settle(300);
		// Filtering by "b.h" must leave one row, while the "上次打开" header stays.
		assertEquals(1, recent.getCount());
		app.find("上次打开");
		recent.clearTextFilter();
		app.settle(300);
		app.run("tap:" + new File(dir, "a.c").getPath());
		assertEquals(new File(dir, "a.c").getPath(), main().tabs.getCurrentTag());
		assertEquals("int a;\n", main().editor.getText());
	}

	@Test
	public void openAsksAnotherAppAndOpensWhatComesBack() throws Exception
	{
		app.run("menu:打开");
		// The 打开 menu must start ACTION_GET_CONTENT for a result; receiveResult hands back a file
		// URI as if another app had chosen it.
		Intent asked = shadowOf(main()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		Uri given = Uri.fromFile(new File(dir, "a.c"));
		shadowOf(main()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(given));
		app.settle(300);
		// A file opened this way is tagged by its URI string rather than its path.
		assertEquals(given.toString(), main().tabs.getCurrentTag());
		assertEquals("int a;\n", main().editor.getText());
		// a shorter text saved back through the resolver leaves no old tail
		main().editor.requestFocus();
		// Offset 7 is just past "int a;\n"; DEL removes that newline, leaving 6 characters.
		main().editor.moveCaret(7);
		app.run("key:KEYCODE_DEL");
		app.run("menu:保存");
		// Writing the 6 characters over the 7-byte file must drop the old last byte.
		assertEquals("int a;", new String(Files.readAllBytes(new File(dir, "a.c").toPath()), StandardCharsets.UTF_8));
		// deleting another file keeps its tab
		app.run("drawer");
		app.run("longtap:b.h@list");
		app.run("menu:删除");
		app.run("tap:OK");
		// Deleting b.h must leave the URI tab current.
		assertEquals(given.toString(), main().tabs.getCurrentTag());
	}
}
