/*
 * Robolectric tests of the find bar. findAb writes TEXT to a temporary C file, launches the app,
 * opens the file, picks the find menu item and types "ab"; each test then drives the bar with
 * app.run commands. Matches show up as the buffer's error texts, and the current match as the
 * editor's selection. The tests check stepping forward and back, wrapping at both ends, clearing
 * on Done, the query kept in the recent table, an "AB" query that finds nothing, and the
 * keyboard's search key.
 */
package org.caltevan.edit;

import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.c.ide.R;
import org.c.ide.Start;
import org.caltevan.cide.RecentDb;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The find bar of the main menu over the open text. */
@RunWith(RobolectricTestRunner.class)
public class FindTest
{
	/**
	 * "ab" occurs four times here, at offsets 4, 12, 25 and 30, two of them inside "abc", so the
	 * find matches plain substrings.
	 */
	private static final String TEXT = "int ab;\nint abc;\nint b = ab + abc;\n";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Start app;
	private FreeView editor;

	/** Opens TEXT and finds "ab" in it. */
	private void findAb() throws Exception
	{
		File file = new File(tmp.getRoot(), "f.c");
		Files.write(file.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
		// the table recent of this test's app
		RecentDb.close();
		app = new Start();
		app.launch();
		app.view(file);
		// Looked up by id in the top activity once the file is open, so the find commands below
		// act on this view's text.
		editor = (FreeView) app.top().findViewById(R.id.edit2);
		app.run("menu:查找");
		app.run("type:ab");
	}

	@Test
	public void findHighlightsEveryMatchStepsThroughThemAndKeepsTheQuery() throws Exception
	{
		findAb();
		EditorBuffer buffer = (EditorBuffer) editor.getDocument();
		// every match is marked, the first selected
		assertEquals(4, buffer.getErrorTexts().length);
		assertEquals(TEXT.indexOf("ab"), editor.getSelectionStart());
		app.run("menu:下一个");
		assertEquals(TEXT.indexOf("abc"), editor.getSelectionStart());
		app.run("menu:下一个");
		app.run("menu:下一个");
		// Two more steps pass offset 25 and land on 30, the last match.
		assertEquals(TEXT.lastIndexOf("abc"), editor.getSelectionStart());
		app.run("menu:下一个");
		// One step past the last match wraps round to the first, offset 4.
		assertEquals(TEXT.indexOf("ab"), editor.getSelectionStart());
		app.run("menu:上一个");
		// Going back from the first match wraps to the last, offset 30.
		assertEquals(TEXT.lastIndexOf("abc"), editor.getSelectionStart());

		app.run("tap:Done");
		assertEquals(0, buffer.getErrorTexts().length);
		// The first row of the recent table's string column must hold "ab", the query just used.
		Cursor recent = RecentDb.getDatabase(app.top()).query("recent", new String[]{"string"}, null, null, null, null, null);
		assertTrue(recent.moveToFirst());
		assertEquals("ab", recent.getString(0));
	}

	@Test
	public void aQueryInAnotherCaseFindsNothingAndTheOldMatchesNoLongerCount() throws Exception
	{
		findAb();
		// Two deletes empty the field of its "ab", so the query becomes exactly "AB".
		app.run("key:KEYCODE_DEL");
		app.run("key:KEYCODE_DEL");
		app.run("type:AB");
		EditorBuffer buffer = (EditorBuffer) editor.getDocument();
		// Neither the old "ab" marks nor any for "AB" remain, since the find is case-sensitive.
		assertEquals(0, buffer.getErrorTexts().length);
		// the find bar's previous and next are off
		assertFalse(buffer.hasErrors());
	}

	/** The search key of the soft keyboard, in the find bar's field. */
	private void search() throws Exception
	{
		View bar = app.top().getWindow().getDecorView().findFocus();
		// Sends the search action through an input connection, as the soft keyboard's search key
		// would.
		bar.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_SEARCH);
		app.settle(300);
	}

	@Test
	public void theSearchKeyGoesOnToTheNextMatchEachTime() throws Exception
	{
		findAb();
		search();
		// findAb already selected offset 4, so the first search moves on to 12 rather than
		// reselecting it, then to 25 and 30.
		assertEquals(TEXT.indexOf("abc"), editor.getSelectionStart());
		search();
		assertEquals(TEXT.indexOf("ab + "), editor.getSelectionStart());
		search();
		assertEquals(TEXT.lastIndexOf("abc"), editor.getSelectionStart());
	}
}
