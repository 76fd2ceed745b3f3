package org.caltevan.util;

import android.text.TextUtils;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/**
 * The #include items when clang does not complete: the headers and folders under the include
 * path (plus the toolchain's C or C++ include path), or under the open file's folder in directory
 * mode, whose names start with the typed prefix. Items are "relative path↔full path".
 */
public class IncludeCompletions {
	private boolean cxx;
	private String includePath = "";
	private File fileDir;
	private String prefix = "";
	private boolean directoryMode;

	public void configure(boolean cxx, String includePath, String file) {
		this.cxx = cxx;
		this.includePath = includePath == null ? "" : includePath;
		if (file != null)
			fileDir = new File(file).getParentFile();
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setDirectoryMode(boolean directoryMode) {
		this.directoryMode = directoryMode;
	}

	public String[] getItems() {
		int slash = prefix.lastIndexOf('/') + 1;
		String folder = prefix.substring(0, slash), name = prefix.substring(slash);
		String path = includePath + File.pathSeparator + System.getenv(cxx ? "CPLUS_INCLUDE_PATH" : "C_INCLUDE_PATH");
		if (directoryMode && fileDir != null)
			path = fileDir + File.pathSeparator + path;
		Set<String> items = new TreeSet<String>();
		for (String dir : path.split(File.pathSeparator)) {
			if (TextUtils.isEmpty(dir) || dir.equals("null"))
				continue;
			File[] files = new File(dir, folder).listFiles();
			if (files == null)
				continue;
			for (File f : files) {
				String n = f.getName();
				if (!n.startsWith(name) || n.startsWith("."))
					continue;
				if (f.isDirectory())
					items.add(folder + n + "/↔" + f);
				else if (n.matches(".*\\.(h|hh|hpp|hxx|inc)") || cxx && !n.contains("."))
					items.add(folder + n + "↔" + f);
			}
		}
		return items.toArray(new String[items.size()]);
	}
}
