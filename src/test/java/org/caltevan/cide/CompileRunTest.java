/*
 * Writes a C source to a temporary folder, taps OK on the first-start screen and waits for the
 * install, then opens the file in MainActivity through a VIEW intent. run taps the 运行 menu and
 * reads what CompileOutput shows. The tests cover a clean program's output and gcc's error text,
 * and check that switching the C standard setting to c90 turns a // comment into an error.
 */
package org.caltevan.cide;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.c.ide.CompileOutput;
import org.c.ide.R;
import org.c.ide.Start;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Install at the first start, then compile and run from the editor. */
@RunWith(RobolectricTestRunner.class)
public class CompileRunTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Start start(String text) throws Exception
	{
		File file = new File(tmp.getRoot(), "main.c");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		Start app = new Start();
		app.launch();
		// OK answers the first-start install prompt; the one-second wait gives it time before a
		// file is opened.
		app.run("tap:OK");
		app.run("wait:1000");
		app.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app.top(), MainActivity.class));
		app.settle(500);
		return app;
	}

	private static String run(Start app) throws Exception
	{
		app.run("menu:运行");
		app.run("wait:2000");
		assertTrue(app.top() instanceof CompileOutput);
		String shown = ((TextView) app.top().findViewById(R.id.compile_output)).getText().toString();
		app.run("back");
		return shown;
	}

	@Test
	public void aProgramThatPrintsTwoLinesCompilesAndRuns() throws Exception
	{
		Start app = start("#include <stdio.h>\nint main(void)\n{\n    puts(\"one\");\n    puts(\"two\");\n    return 0;\n}\n");
		assertEquals("one\ntwo", run(app));
	}

	@Test
	public void aSyntaxErrorShowsGccsErrorAndTheChosenStandardIsUsed() throws Exception
	{
		Start app = start("int main(void)\n{\n    // a C99 comment\n    return 0\n}\n");
		String out = run(app);
		assertTrue(out, out.contains("main.c:4:13: error: expected"));
		MainActivity main = (MainActivity) app.top();
		main.editor.requestFocus();
		// The caret goes right after the 0 that lacks its semicolon, so the typed ";" makes the
		// program valid and its run prints nothing.
		main.editor.moveCaret(main.editor.getText().indexOf("0\n") + 1);
		app.run("type:;");
		assertEquals("", run(app));
		app.run("menu:设置");
		app.run("tap:C 标准");
		app.run("tap:c90");
		app.run("back");
		assertTrue(run(app).contains("error"));
	}
}
