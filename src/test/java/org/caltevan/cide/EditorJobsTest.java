/*
 * Opens two files in one MainActivity through VIEW intents, types into the first and saves it
 * through the 保存 menu. It then checks that the second file opens with the C++ language, and that
 * tapping each file's tab brings back its own text, unsaved edits included.
 */
package org.caltevan.cide;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.c.ide.Start;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.myopicmobile.mywarrior.common.CppLanguage;
import com.myopicmobile.mywarrior.common.LanguageProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** Opening, editing, saving and switching files in the running app. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception
	{
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static void view(Start app, File file) throws Exception
	{
		app.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app.top(), MainActivity.class));
		app.settle(500);
	}

	@Test
	public void openEditSaveAndSwitchTabs() throws Exception
	{
		File a = write("a.c", "int a;\n");
		File b = write("b.cpp", "class B {};\n");
		Start app = new Start();
		app.launch();
		view(app, a);
		MainActivity main = (MainActivity) app.top();
		assertEquals("int a;\n", main.editor.getText());
		// A tap inside the editor, 60 pixels below its top, comes before the caret is placed at
		// the start.
		app.tapAt(2, main.editor.getTop() + 60);
		main.editor.moveCaret(0);
		// The doubled backslash passes a backslash-n to the type command; the following assertion
		// shows it arrives as a newline.
		app.run("type:// x\\n");
		assertEquals("// x\nint a;\n", main.editor.getText());
		app.run("menu:保存");
		assertEquals("// x\nint a;\n", new String(Files.readAllBytes(a.toPath()), StandardCharsets.UTF_8));

		view(app, b);
		// The same MainActivity instance now shows b.cpp, so the second VIEW intent is expected to
		// reuse the screen rather than open another.
		assertEquals("class B {};\n", main.editor.getText());
		// The .cpp extension must switch the shared LanguageProvider to the C++ language
		// singleton.
		assertSame(CppLanguage.getInstance(), LanguageProvider.getLanguage());
		main.editor.moveCaret(0);
		app.run("type:x");
		app.run("tap:a.c");
		assertEquals("// x\nint a;\n", main.editor.getText());
		app.run("tap:b.cpp");
		assertEquals("xclass B {};\n", main.editor.getText());
	}
}
