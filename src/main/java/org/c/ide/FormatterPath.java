package org.c.ide;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its clang-format and busybox executables: in its files folder, unless the
 * system properties org.c.ide.clangFormat or org.c.ide.busybox name another binary.
 */
public class FormatterPath
{
	private static File filesDir = new File(".");

	public static void init(Context context)
	{
		filesDir = context.getFilesDir();
	}

	public static String getPath()
	{
		return System.getProperty("org.c.ide.clangFormat", new File(filesDir, "clang-format").getPath());
	}

	public static String getBusyboxPath()
	{
		return System.getProperty("org.c.ide.busybox", new File(filesDir, "busybox").getPath());
	}
}
