/*
 * Exercises the editor's tools the way a user reaches them: clang-format formatting with a style
 * file, snippets offered by completion, picked background colours, and fonts from the drawer's
 * folder. Each test writes a file to a temporary folder, and open starts a fresh app on it with
 * focus given and the caret set. Menus and sheets are then driven through Start commands and taps.
 * newest, tapOn and tapIn aim at views in the last window Start lists. Results are read back from
 * the editor's text, colour scheme and paint, and from the files and preferences the app writes.
 */
package org.caltevan.cide;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.myopicmobile.mywarrior.common.ColorScheme.Colorable;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.c.ide.Callbacks;
import org.c.ide.R;
import org.c.ide.Start;
import org.caltevan.cide.filesystem.DirectoryListTask;
import org.caltevan.edit.FreeView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Format, snippets, colours and fonts, reached through the menu and the sheets as a user does. */
@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by open and used by the helpers, so each test must call open before using them.
	 */
	private Start app;
	private FreeView editor;

	private File write(String name, String text) throws Exception
	{
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Starts the app on this file, the caret at the text's end. */
	private void open(File file) throws Exception
	{
		app = new Start();
		app.launch();
		app.view(file);
		editor = (FreeView) app.top().findViewById(R.id.edit2);
		editor.requestFocus();
		editor.moveCaret(editor.getText().length());
	}

	private View newest()
	{
		List<View> windows = app.windows();
		// The last entry of Start's window list; the tests use it for the sheet or dialog they
		// just opened.
		return windows.get(windows.size() - 1);
	}

	private void tapOn(View view) throws Exception
	{
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Taps the centre: the window position plus half the width and half the height.
		app.tapAt(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
		app.settle(300);
	}

	/** A finger at x, y (fractions of its size) of the view with this id, in the newest window. */
	private void tapIn(int id, float x, float y) throws Exception
	{
		View view = newest().findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// With x = 0.9 and y = 0.1 on a 200 by 100 view at 10, 20, the tap lands at 190, 30.
		app.tapAt(at[0] + x * view.getWidth(), at[1] + y * view.getHeight());
		app.settle(300);
	}

	@Test
	public void aBadlyIndentedFileComesOutInTheStyleOfTheFormatSheet() throws Exception
	{
		open(write("bad.c", "int main(){\nif(1){\n      return 0;}\n    }\n"));
		// The style file goes into the app's files folder; the format sheet then shows its text,
		// which the test taps to select it.
		Files.write(new File(app.top().getFilesDir(), ".clang-format").toPath(),
				"BasedOnStyle: LLVM\nIndentWidth: 8\nUseTab: Always\nTabWidth: 8\n".getBytes(StandardCharsets.UTF_8));
		app.run("menu:格式设置");
		app.run("tap:格式样式 (.clang-format)");
		tapOn(app.find("IndentWidth: 8"));
		// Robolectric's Activity.getCurrentFocus answers what the test sets
		shadowOf(app.top()).setCurrentFocus(editor);
		app.run("tap:OK");
		app.run("menu:格式化");
		// Expected output is LLVM brace placement with each indent level as one tab, from
		// IndentWidth 8 and UseTab Always.
		assertEquals("int main() {\n\tif (1) {\n\t\treturn 0;\n\t}\n}\n", editor.getText());
		// the style's TabWidth: 8 went to the editor
		Rect tab = new Rect();
		editor.getBoundingBox(editor.getText().indexOf("if"), 0, tab);
		// With TabWidth 8, the one leading tab must put "if" eight space widths past the left
		// padding, e.g. 8 × 7.5 = 60 pixels for a 7.5-pixel space.
		assertEquals(editor.getPaddingLeft() + (int) (8 * editor.getAdvance(' ')), tab.left);
	}

	@Test
	public void formatSortsIncludesThroughClangFormatsEscapedReplacements() throws Exception
	{
		open(write("inc.c", "#include <stdlib.h>\n#include <assert.h>\nint x;\n"));
		app.run("menu:格式化");
		// With no .clang-format written, formatting must still reorder the includes
		// alphabetically, assert.h before stdlib.h.
		assertEquals("#include <assert.h>\n#include <stdlib.h>\nint x;\n", editor.getText());
	}

	@Test
	public void loadingTheStyleLeavesNoFileOpen() throws Exception
	{
		write(".clang-format", "BasedOnStyle: LLVM\n");
		// Counts this process's open descriptors through /proc/self/fd, which exists on Linux
		// hosts.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++)
			assertEquals("BasedOnStyle: LLVM", org.caltevan.util.FileUtil.loadClangFormat(tmp.getRoot()));
		// A load that left one file open would add 100 descriptors over the loop, beyond the
		// allowed 50; the margin leaves room for descriptors opened by anything else meanwhile.
		assertTrue(new File("/proc/self/fd").list().length < open + 50);
	}

	@Test
	public void aSnippetAddedInTheSettingsSheetIsOfferedByCompletion() throws Exception
	{
		open(write("s.c", "int main(void)\n{\n    \n}\n"));
		app.run("menu:编辑器设置");
		app.run("tap:代码片段");
		app.run("tap:点击编辑");
		// The snippet's name is typed into this field; after ENTER the body is typed.
		tapOn(newest().findViewById(R.id.edit_snippet_panel).findViewById(android.R.id.text1));
		app.run("type:forloop");
		app.run("key:KEYCODE_ENTER");
		app.run("type:for (int i = 0; i < n; i++)");
		app.run("menu:确定");
		app.find("forloop");
		// a finger outside closes the snippets, then the sheet
		app.run("tapat:10,-100");
		app.run("tapat:10,-100");
		// Closing the sheets must have written the snippet to snippet.json in the app's files
		// folder.
		assertTrue(new File(app.top().getFilesDir(), "snippet.json").exists());
		editor.requestFocus();
		// indexOf("\n}") lands on the blank indented line just before the closing brace, so the
		// snippet body is expected after the four existing spaces.
		editor.moveCaret(editor.getText().indexOf("\n}"));
		app.run("type:forl");
		// The wait gives completion time to list the snippet before its body is tapped.
		app.run("wait:1000");
		app.run("tap:for (int i = 0; i < n; i++)");
		assertTrue(editor.getText(), editor.getText().contains("    for (int i = 0; i < n; i++)\n}"));
	}

	@Test
	public void anEmptyOrCutSnippetFileLeavesCompletionAndTheSnippetsOpen() throws Exception
	{
		// Two broken snippet files: an empty one and JSON cut off in the middle of a key.
		for (String broken : new String[]{"", "{\"pairs\": [{\"key\": \"fo"})
		{
			open(write("s.c", "int main(void)\n{\n    \n}\n"));
			Files.write(new File(app.top().getFilesDir(), "snippet.json").toPath(), broken.getBytes(StandardCharsets.UTF_8));
			editor.moveCaret(editor.getText().indexOf("\n}"));
			app.run("type:ma");
			app.run("wait:1000");
			app.run("menu:编辑器设置");
			app.run("tap:代码片段");
			// Finding "点击编辑" shows the snippets sheet still opens after completion has met the
			// broken file.
			app.find("点击编辑");
		}
	}

	@Test
	public void aPickedColourShowsInTheEditorAndSurvivesARestart() throws Exception
	{
		open(write("c.c", "int x;\n"));
		// The colour before picking, also used as the default when the preference is read back.
		int white = editor.getColorScheme().getColor(Colorable.BACKGROUND);
		app.run("menu:编辑器设置");
		app.run("tap:配色");
		app.run("tap:背景");
		tapIn(R.id.color_view2, 0.9f, 0.1f);
		tapIn(R.id.color_view1, 0.6f, 0.5f);
		app.run("tap:OK");
		int picked = editor.getColorScheme().getColor(Colorable.BACKGROUND);
		assertNotEquals(white, picked);
		// If the key were missing, the call would return the old colour, which differs from
		// picked, so this also proves the key is written.
		assertEquals(picked, PreferenceManager.getDefaultSharedPreferences(app.top()).getInt("background", white));

		// A tap outside the sheet closes it before the activity is recreated.
		app.run("tapat:10,-300");
		app.run("recreate");
		FreeView recreated = (FreeView) app.top().findViewById(R.id.edit2);
		assertNotSame(editor, recreated);
		// The new editor must pick up the stored colour, so the choice survives the restart.
		assertEquals(picked, recreated.getColorScheme().getColor(Colorable.BACKGROUND));
	}

	@Test
	public void inLandscapeTheSlidersSpanTheirOwnHeight() throws Exception
	{
		// "+land" adds landscape to Robolectric's current qualifiers for this test.
		RuntimeEnvironment.setQualifiers("+land");
		open(write("c.c", "int x;\n"));
		app.run("menu:编辑器设置");
		app.run("tap:配色");
		app.run("tap:背景");
		tapIn(R.id.color_view2, 0.9f, 0.1f);
		// half way down the hue slider is cyan, half way down the alpha slider is half opaque
		tapIn(R.id.color_view1, 0.5f, 0.5f);
		tapIn(R.id.color_view3, 0.5f, 0.5f);
		app.run("tap:OK");
		int picked = editor.getColorScheme().getColor(Colorable.BACKGROUND);
		float[] hsv = new float[3];
		Color.colorToHSV(picked, hsv);
		// Hue must be within 10 of 180 degrees, and alpha within 8 of 127.
		assertEquals(180, hsv[0], 10);
		assertEquals(0x7f, Color.alpha(picked), 8);
	}

	@Test
	public void theFontChosenFromTheDrawersFolderIsUsed() throws Exception
	{
		// Reads DejaVuSans from the host's font folder, so the machine running the test needs that
		// file.
		Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), new File(tmp.getRoot(), "sans.ttf").toPath());
		// Points Start at the temporary folder before launch, so the copied sans.ttf can be listed
		// by the 字体 sheet.
		Start.directory(tmp.getRoot());
		open(write("f.c", "int x;\n"));
		app.run("menu:编辑器设置");
		app.run("tap:字体");
		app.run("tap:sans.ttf");
		// the editor's paint has it: this host draws no glyphs, the start command shows them
		Field paint = FreeView.class.getDeclaredField("textPaint");
		paint.setAccessible(true);
		Typeface used = ((Paint) paint.get(editor)).getTypeface();
		// Under Robolectric's legacy typeface shadow, a typeface keeps the name it was created
		// from, here the file name.
		assertEquals("sans.ttf", ((ShadowLegacyTypeface) Shadow.extract(used)).getFontDescription().getFamilyName());
	}

	@Test
	public void theFontListLosesItsCheckedRowInANewFolder() throws Exception
	{
		tmp.newFolder("fonts");
		Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), new File(tmp.getRoot(), "sans.ttf").toPath());
		Start.directory(tmp.getRoot());
		open(write("f.c", "int x;\n"));
		app.run("menu:编辑器设置");
		app.run("tap:字体");
		app.run("tap:sans.ttf");
		List<View> windows = app.windows();
		ListView list = (ListView) windows.get(windows.size() - 1).findViewById(R.id.list);
		// The chosen font's row must be the checked one in the list of the newest window.
		assertEquals(((File) list.getItemAtPosition(list.getCheckedItemPosition())).getName(), "sans.ttf");
		app.run("tap:fonts");
		// After moving into the fonts subfolder, the checked position must be cleared.
		assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
	}

	@Test
	public void theFallbackFolderListingGivesPathsTheFontListCanOpen() throws Exception
	{
		File font = write("sans.ttf", "");
		final String[][] listed = new String[1][];
		// DirectoryListTask lists the path given to execute and hands the result to onStrings.
		new DirectoryListTask(new Callbacks.StringArrayCallback()
		{
			@Override
			public void onStrings(String[] strings)
			{
				listed[0] = strings;
			}
		}).execute(tmp.getRoot().getPath()).get();
		shadowOf(Looper.getMainLooper()).idle();
		// The entry must be the full path of sans.ttf, not only its name.
		assertEquals(font.getPath(), listed[0][0]);
	}
}
