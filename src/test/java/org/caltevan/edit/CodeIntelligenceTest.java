/*
 * Each test writes a small C or C++ file to a temporary folder and opens it in MainActivity
 * through a freshly launched app. It then places the caret and drives the editor with scripted
 * typing, taps and menu items. Assertions read the editor text, the completion popup, the buffer's
 * diagnostics, the caret after go-to, and the header and symbol lists.
 */
package org.caltevan.edit;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.c.ide.R;
import org.c.ide.Start;
import org.caltevan.cide.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Completion, diagnostics and go-to through clang, in the running app. */
@RunWith(RobolectricTestRunner.class)
public class CodeIntelligenceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Start app;
	private FreeView editor;

	/** Opens a file with this text and puts the caret at the mark "|", which is not kept. */
	private void open(String name, String text) throws Exception
	{
		File file = new File(tmp.getRoot(), name);
		// Only the marker is removed, so the text before the first '|' is unchanged and its index
		// is also the caret offset in the written file.
		Files.write(file.toPath(), text.replace("|", "").getBytes(StandardCharsets.UTF_8));
		app = new Start();
		app.launch();
		// An explicit ACTION_VIEW intent with the file URI sends the file straight to
		// MainActivity.
		app.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app.top(), MainActivity.class));
		app.settle(1000);
		editor = (FreeView) app.top().findViewById(R.id.edit2);
		editor.requestFocus();
		editor.moveCaret(text.indexOf('|'));
	}

	@Test
	public void typingOffersClangsCompletionsAndChoosingOneInsertsIt() throws Exception
	{
		open("a.c", "#include <stdio.h>\nint main(void)\n{\n    |\n}\n");
		app.run("type:pri");
		app.run("wait:1000");
		app.run("tap:printf(const char *restrict format, ...)");
		// The chosen completion is expected to leave its parameters in the call as a placeholder
		// between '< and >'.
		assertTrue(editor.getText(), editor.getText().contains("    printf('<const char *restrict format, ...>')\n"));
	}

	@Test
	public void cxxMemberCompletionOffersPushBack() throws Exception
	{
		open("a.cpp", "#include <vector>\nint main()\n{\n    std::vector<int> v;\n    |\n}\n");
		app.run("type:v.");
		app.run("wait:2000");
		List<android.view.View> windows = app.windows();
		// The popup is taken to be the last window, and its first children are followed down to
		// the ListView.
		android.view.View list = windows.get(windows.size() - 1);
		while (!(list instanceof android.widget.ListView))
			list = ((android.view.ViewGroup) list).getChildAt(0);
		android.widget.ListAdapter items = ((android.widget.ListView) list).getAdapter();
		StringBuilder offered = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++)
			offered.append(items.getItem(i)).append('\n');
		assertTrue(offered.toString(), offered.toString().contains("push_back("));
	}

	@Test
	public void typingOnAfterAChosenMemberLeavesNoList() throws Exception
	{
		open("a.c", "struct point { int x; int y; };\nint main(void)\n{\n    struct point p = {3, 4};\n    |\n}\n");
		app.run("type:p.");
		app.run("wait:1000");
		// Choosing the member and typing on must leave the line as 'p.y = 5' and close the list.
		app.run("tap:int y");
		app.run("type: = 5");
		app.run("wait:1000");
		assertTrue(editor.getText(), editor.getText().contains("    p.y = 5\n"));
		assertFalse(editor.isCompletionVisible());
	}

	@Test
	public void anUndeclaredNameGetsAnErrorAnnotationWithClangsMessage() throws Exception
	{
		open("a.c", "int main(void)\n{\n    return undeclared_thing;|\n}\n");
		// One typed space edits the buffer, and the 1.5 s wait then lets the diagnostics arrive.
		app.run("type: ");
		app.run("wait:1500");
		EditorBuffer buffer = (EditorBuffer) editor.getDocument();
		assertTrue(buffer.hasErrors());
		// The character offset of 'undeclared' is passed to pick its line; clang's message must be
		// the first one listed.
		List<String> messages = buffer.getMessagesForLine(editor.getText().indexOf("undeclared"));
		assertTrue(String.valueOf(messages), messages.get(0).contains("error: use of undeclared identifier 'undeclared_thing'"));
	}

	@Test
	public void goToListsTheDeclarationAndATapMovesTheCaretThere() throws Exception
	{
		open("a.c", "int add(int a, int b)\n{\n    return a + b;\n}\nint main(void)\n{\n    return a|dd(1, 2);\n}\n");
		app.run("menu:转到定义");
		app.run("tap:int add(int, int)");
		// Offset 4 is where 'add' starts in 'int add', the declaration's first line.
		assertEquals(4, editor.getCaretPosition());
	}

	@Test
	public void theIncludeListSetsThePlatformAndTheNameListShowsTheNames() throws Exception
	{
		new File(tmp.getRoot(), "SDL2").mkdir();
		new File(tmp.getRoot(), "SDL2/SDL.h").createNewFile();
		open("a.c", "#include \"SDL2/SDL.h\"\nint add(int a);\nint main(void) { return 0; }|\n");
		app.run("menu:头文件列表");
		// Opening the header list is expected to set the static platform to the folder name of the
		// included header.
		assertEquals("SDL2", org.caltevan.common.PlatformDetector.platform);
		app.find("SDL.h");
		app.run("back");
		app.run("menu:符号列表");
		app.find("add");
		app.find("main");
	}
}
