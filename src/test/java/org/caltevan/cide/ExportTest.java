/*
 * Exports compiled programs into APKs through ExportActivity and checks the results with host
 * tools: gcc builds the first test's program, aapt reads the package and manifest, and jarsigner
 * verifies the signature. One test opens the export screen directly with intent extras, and two
 * compile through the editor with compileAndRun and then export. Another feeds the export screen
 * inputs that must fail with a toast. run executes a host command and returns its merged output,
 * failing on a non-zero exit. Each successful export is expected to leave tmp-signed.apk in the
 * source's folder.
 */
package org.caltevan.cide;

import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.c.ide.R;
import org.c.ide.Start;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExportTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs a command, returns its output; fails on a non-zero exit. */
	static String run(String... command) throws Exception
	{
		// Merging stderr into stdout lets one read loop drain both, and reading to the end before
		// waitFor keeps a full pipe from stalling the command.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream())
		{
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream and, with a 4096-byte buffer, blocks rather than
			// returning 0, so the loop stops only at the end.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
		String text = out.toString("UTF-8");
		// The output is the failure message, so a failed command shows what it printed.
		assertEquals(text, 0, process.waitFor());
		return text;
	}

	/** Types into a field as the keyboard does, replacing its text. */
	static void retype(Start app, int id, String text)
	{
		EditText field = (EditText) app.top().findViewById(id);
		field.requestFocus();
		// Selecting all first makes the typed text replace the old value instead of being inserted
		// into it.
		field.selectAll();
		app.type(text);
	}

	@Test
	public void exportingAProgramGivesASignedApkWithTheTypedManifest() throws Exception
	{
		File dir = tmp.newFolder("proj");
		File source = new File(dir, "hello.c");
		try (FileWriter w = new FileWriter(source))
		{
			w.write("#include <stdio.h>\nint main(void) { puts(\"hello\"); return 0; }\n");
		}
		File bin = new File(dir, "hello");
		new File(dir, "resources").mkdir();
		// Four bytes, checked again below as the size of the packed resources/data.txt.
		Files.write(new File(dir, "resources/data.txt").toPath(), "data".getBytes("UTF-8"));
		run("gcc", "-o", bin.getPath(), source.getPath());

		Start app = new Start();
		app.launch();
		// Extras give mode "SDL", flag 0, the project folder, a display name and the binary's
		// path.
		app.top().startActivity(new Intent(app.top(), ExportActivity.class).putExtra("mode", "SDL").putExtra("flag", 0)
				.putExtra("path", dir.getPath()).putExtra("name", "Hello").putExtra("bin", bin.getPath()));
		app.settle(300);
		ExportActivity export = (ExportActivity) app.top();
		retype(app, R.id.export_app_name, "Hello 世界");
		retype(app, R.id.export_package_name, "org.demo.hello");
		// After tapping "+", the manifest is expected to carry versionCode 2 and versionName 2.0.
		app.run("tap:+");
		app.run("menu:导出");
		// Polls for up to 30 seconds until ExportActivity is no longer on top, which is how the
		// test detects that the export ended.
		for (long end = System.currentTimeMillis() + 30000; app.top() == export && System.currentTimeMillis() < end; )
			app.settle(200);

		// The finished export writes the APK path into its own intent's new_file extra.
		String apk = export.getIntent().getStringExtra("new_file");
		assertEquals(new File(dir, "tmp-signed.apk").getPath(), apk);
		String badging = run("aapt", "dump", "badging", apk);
		assertTrue(badging, badging.contains("package: name='org.demo.hello' versionCode='2' versionName='2.0'"));
		assertTrue(badging, badging.contains("application-label:'Hello 世界'"));
		String tree = run("aapt", "dump", "xmltree", apk, "AndroidManifest.xml");
		assertTrue(tree, tree.contains("=\"SDL\" (Raw: \"SDL\")"));
		try (ZipFile zip = new ZipFile(apk))
		{
			ZipEntry program = null;
			// The lib/<abi>/libapplication.so entry, whatever the ABI folder, must hold the gcc
			// binary byte for byte.
			for (ZipEntry entry : java.util.Collections.list(zip.entries()))
				if (entry.getName().matches("lib/[^/]+/libapplication.so"))
					program = entry;
			byte[] data = new byte[(int) program.getSize()];
			new java.io.DataInputStream(zip.getInputStream(program)).readFully(data);
			assertArrayEquals(Files.readAllBytes(bin.toPath()), data);
			File nested = new File(tmp.getRoot(), "resources.zip");
			// resources.zip is copied out of the APK so it can be opened as a zip of its own.
			Files.copy(zip.getInputStream(zip.getEntry("assets/resources.zip")), nested.toPath());
			try (ZipFile resources = new ZipFile(nested))
			{
				// Only the one file from the resources folder is packed, under its folder-relative
				// name, 4 bytes long.
				assertEquals(1, resources.size());
				assertEquals(4, resources.getEntry("resources/data.txt").getSize());
			}
		}
		String verified = run("jarsigner", "-verify", apk);
		assertTrue(verified, verified.contains("jar verified."));
	}

	@Test
	public void theExportActionExportsTheCompiledConsoleProgram() throws Exception
	{
		File source = new File(tmp.newFolder("console"), "hi.c");
		Files.write(source.toPath(), "#include <stdio.h>\nint main(void) { puts(\"hi\"); return 0; }\n".getBytes("UTF-8"));
		Start app = new Start();
		compileAndRun(app, source);
		MainActivity main = (MainActivity) app.top();
		// The editor's export action on a console build must send mode "Console", and MainActivity
		// must be back on top afterwards.
		assertEquals("Console", export(app));
		assertTrue(app.top() == main);
		String apk = new File(source.getParentFile(), "tmp-signed.apk").getPath();
		try (ZipFile zip = new ZipFile(apk))
		{
			byte[] program = new byte[(int) zip.getEntry("assets/executable").getSize()];
			new java.io.DataInputStream(zip.getInputStream(zip.getEntry("assets/executable"))).readFully(program);
			// The compiled program in the app's files folder, named temp, must be packed unchanged
			// as assets/executable.
			assertArrayEquals(Files.readAllBytes(new File(main.getFilesDir(), "temp").toPath()), program);
		}
		assertTrue(run("jarsigner", "-verify", apk).contains("jar verified."));
	}

	@Test
	public void anExportThatCannotBeBuiltSaysSo() throws Exception
	{
		File dir = tmp.newFolder("vr");
		Start app = new Start();
		app.launch();
		app.top().startActivity(new Intent(app.top(), ExportActivity.class).putExtra("mode", "VR").putExtra("flag", 0)
				.putExtra("path", dir.getPath()).putExtra("name", "Hello").putExtra("bin", new File(dir, "hello").getPath()));
		app.settle(300);
		ExportActivity export = (ExportActivity) app.top();
		String failed = export.getString(R.string.failed);
		// A VR export on a device below KitKat.
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is overwritten through reflection; finally puts the real value back so later
		// tests see it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
		try
		{
			assertEquals(failed, exportAndGetToast(app));
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// An app name longer than the manifest's placeholder for it (32 chars).
		retype(app, R.id.export_app_name, "Hello and a name too long for the manifest");
		assertEquals(failed, exportAndGetToast(app));
		// A failed export must leave no new_file extra.
		assertNull(export.getIntent().getStringExtra("new_file"));
		// A cleared output path.
		retype(app, R.id.export_path, "");
		assertEquals(failed, exportAndGetToast(app));
		// The cleared path field must show the error_if_empty text, and the export screen must
		// stay open.
		assertEquals(export.getString(R.string.error_if_empty), String.valueOf(((TextView) export.findViewById(R.id.export_path)).getError()));
		assertTrue(app.top() == export);
	}

	/** Taps 导出 in the export screen; returns the toast shown then, or null for none. */
	private static String exportAndGetToast(Start app) throws Exception
	{
		// Comparing counts, rather than the latest text, tells a new toast from one left by an
		// earlier step.
		int shown = ShadowToast.shownToastCount();
		app.run("menu:导出");
		app.settle(1000);
		return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null;
	}

	/**
	 * Installs with OK and the boxes given also checked, opens the file and taps 运行; returns what
	 * CompileOutput showed.
	 */
	private static String compileAndRun(Start app, File source, String... boxes) throws Exception
	{
		app.launch();
		// Boxes are tapped on the first-start screen before OK, e.g. "SDL2" for the SDL2 build.
		for (String box : boxes)
			app.run("tap:" + box);
		app.run("tap:OK");
		// Three seconds for the install before the file is opened.
		app.run("wait:3000");
		app.top().startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(source), app.top(), MainActivity.class));
		app.settle(500);
		app.run("menu:运行");
		app.run("wait:2000");
		String shown = ((TextView) app.top().findViewById(R.id.compile_output)).getText().toString();
		app.run("back");
		return shown;
	}

	/** Taps 导出 in the editor and then in the export screen; returns the mode the editor sent. */
	private static String export(Start app) throws Exception
	{
		// The first 导出 is in the editor's menu and opens ExportActivity; the second is in that
		// screen and starts the export.
		app.run("menu:导出");
		ExportActivity export = (ExportActivity) app.top();
		app.run("menu:导出");
		for (long end = System.currentTimeMillis() + 30000; app.top() == export && System.currentTimeMillis() < end; )
			app.settle(200);
		// mode is read after the wait, from the intent the editor sent.
		return export.getIntent().getStringExtra("mode");
	}

	@Test
	public void anSdl2ProgramBuildsAsALibraryAndExportsAsTheApplicationLibrary() throws Exception
	{
		File source = new File(tmp.newFolder("sdl"), "main.c");
		Files.write(source.toPath(), "#include <SDL2/SDL.h>\nint main(int argc, char *argv[]) { return SDL_Init(SDL_INIT_VIDEO); }\n".getBytes("UTF-8"));
		Start app = new Start();
		// The SDL2 build's run is expected to show empty CompileOutput text.
		assertEquals("", compileAndRun(app, source, "SDL2"));
		// The SDL2 build's output in files/temp, kept to compare with the packed library.
		byte[] library = Files.readAllBytes(new File(app.top().getFilesDir(), "temp").toPath());
		assertEquals("SDL2", export(app));
		try (ZipFile zip = new ZipFile(new File(source.getParentFile(), "tmp-signed.apk")))
		{
			for (ZipEntry entry : java.util.Collections.list(zip.entries()))
				if (entry.getName().matches("lib/[^/]+/libapplication.so"))
				{
					byte[] data = new byte[(int) entry.getSize()];
					new java.io.DataInputStream(zip.getInputStream(entry)).readFully(data);
					assertEquals(3, data[16]); // ELF e_type ET_DYN: a shared object
					assertArrayEquals(library, data);
					return;
				}
		}
		// Reached only when no libapplication.so entry exists in the APK.
		throw new AssertionError("no lib/<abi>/libapplication.so");
	}
}
