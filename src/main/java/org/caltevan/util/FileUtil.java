/*
 * Static helpers for the editor and its tool processes. They turn a character offset into a line
 * and byte column, read and copy streams, and read and write text files. They also delete files,
 * split a command line into arguments with double-quote grouping, and find where an identifier
 * starts. The rest load, save and parse a clang-format style kept as ".clang-format" in a home
 * directory, falling back to the formatter's dumped default configuration when that file gives no
 * text.
 */
package org.caltevan.util;

import android.text.TextUtils;

import com.myopicmobile.mywarrior.common.TextPosition;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.c.ide.FormatterPath;

public class FileUtil {
	
    public static Pattern WORD_PATTERN = Pattern.compile("\\w+");
    /**
     * In MULTILINE mode "^" matches at the start of input and after each line break, so each match
     * is a line start.
     */
    public static Pattern MULTILINE_START_PATTERN = Pattern.compile("^", Pattern.MULTILINE);

    public static TextPosition getCursorPosition(CharSequence charSeq, int offset) {
		int col = offset, lineno = 0;
		Matcher matcher = MULTILINE_START_PATTERN.matcher(charSeq);
		while (matcher.find()) {
			int end = matcher.end(0);
			if (end > offset)
				break;
            col = offset - end;
            lineno++;
		}
        int startIndex = offset - col;

        try {
            CharSequence subSequence = charSeq.subSequence(startIndex, offset);
            // Measured in encoded bytes, so a multi-byte character before the cursor adds more
            // than one.
            col = subSequence.toString().getBytes().length + 1;
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return new TextPosition(lineno, col);
    }

    /**
     * Blocks until the StreamReader thread has finished with the builder.
     */
    public static String readStream(InputStream istr) throws InterruptedException {
		final StringBuilder out = new StringBuilder();
		Thread t = new StreamReader(istr, out);
		t.start();
		t.join();
		return out.toString();
	}

	public static void copyStream(InputStream istr, OutputStream ostr) {
		int len;
		byte[] buf = new byte[4096];
		try {
			// Copies until read returns 0 or -1; only a FileInputStream is closed here, and the
			// output stays open for the caller.
			while ((len = istr.read(buf)) > 0)
				ostr.write(buf, 0, len);
			if (istr instanceof FileInputStream)
				istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Delete files and directories */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        return fileOrDirectory.delete();
	}

    /**
     * Closing the writer also closes ostr, so the stream can't be reused afterwards.
     */
    public static boolean writeText(OutputStream ostr, CharSequence text) {
		try {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(ostr));
            out.write(text.toString());
            out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

    public static boolean writeClangFormat(String style, File homeDir) {
        File styleFile = new File(homeDir, ".clang-format");

        // An empty style removes the file, and false is returned when delete fails, which includes
        // the file not existing.
        if (TextUtils.isEmpty(style)) {
            if (!styleFile.delete())
                return false;
        } else {
            try (FileWriter fwr = new FileWriter(styleFile)) {
                fwr.write(style);
            } catch (IOException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * False for an empty list; otherwise true when at least one existing file was deleted, with
     * missing files skipped.
     */
    public static boolean deleteFiles(ArrayList<File> files, boolean recursive) {
		if (files.size() == 0)
			return false;
		boolean success = false;
		for (int i = 0; i < files.size(); i++) {
			File f = files.get(i);
			if (!f.exists())
				continue;
			success |= (recursive ? deleteRecursive(f) : f.delete());
		}
		return success;
	}

	/**
	 * Splits on spaces, while double quotes group text that keeps its spaces, and a quote right
	 * after text joins that argument. Example: gcc "a b" c gives [gcc, a b, c], and x"y" gives
	 * [xy]. The array starts with ten slots and doubles when full.
	 */
	public static String[] splitArguments(String cmdline) {
		String[] cmdarray = new String[10];
		StringTokenizer stok = new StringTokenizer(cmdline, " \"", true);
		boolean lastTokenSeparator = true; // at begin of line
		boolean quoteOn = false;
		int cmdpos = 0;
		while (stok.hasMoreTokens()) {
			String tok = stok.nextToken();
			switch (tok.charAt(0)) {
			case '"':
				if (!quoteOn && lastTokenSeparator) {
					if (cmdpos == cmdarray.length) {
						// grow array if needed
                        String[] newarray = new String[cmdpos * 2];
						System.arraycopy(cmdarray, 0, newarray, 0, cmdpos);
						cmdarray = newarray;
					}
					// An opening quote after a separator starts a new, possibly empty, argument
					// that the quoted tokens are appended to.
					cmdarray[cmdpos++] = ""; // push empty 
				}
				quoteOn = !quoteOn; // toggle
				lastTokenSeparator = false;
				continue;
			case ' ':
				if (quoteOn) {
					cmdarray[cmdpos - 1] += tok;
				} else
					lastTokenSeparator = true;
				break;
			default:
				if (quoteOn) {
					cmdarray[cmdpos - 1] += tok;
				} else if (tok.length() > 0 && !lastTokenSeparator) {
					cmdarray[cmdpos - 1] += tok;
				} else {
					if (cmdpos == cmdarray.length) {
						// grow array if needed
                        String[] newarray = new String[cmdpos * 2];
						System.arraycopy(cmdarray, 0, newarray, 0, cmdpos);
						cmdarray = newarray;
					}
					tok = tok.trim();
					if (tok.length() != 0) {
						cmdarray[cmdpos++] = tok;
					}
				}
				lastTokenSeparator = false;
				break;
			}
		}
        String[] cmdlist = new String[cmdpos];
		System.arraycopy(cmdarray, 0, cmdlist, 0, cmdpos);
		return cmdlist;
	}

    /**
     * Walks left from offset over identifier characters and returns where they begin, but only if
     * the first one can start an identifier. Otherwise offset comes back, and -1 when offset is
     * past the end. "int foo" at 7 gives 4; "a 9x" at 4 stops on "9" and gives 4.
     */
    public static int findIdentifierStart(CharSequence prefix, int offset) {
        if (offset > prefix.length())
            return -1;
        int p = offset;
        // '0' cannot start an identifier, so an empty scan returns offset.
        char c = '0';
        while (p > 0) {
            char ch = prefix.charAt(p - 1);
            if (!Character.isJavaIdentifierPart(ch))
                break;
            p--;
            c = ch;
        }
        return Character.isJavaIdentifierStart(c) ? p : offset;
    }

    public static int parseTabWidth(String formatStyle) {
        // Needs whitespace after "TabWidth:": "TabWidth: 4" gives 4, while "TabWidth:4" or a
        // missing key falls back to 8.
        Pattern p = Pattern.compile("(?<=\\bTabWidth:)\\s+\\d+\\b");
        Matcher m = p.matcher(formatStyle);
        return m.find() ? Integer.parseInt(m.group().trim()) : 8;
    }

    public static String readText(File infile) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new FileReader(infile))) {
            String line;
            while ((line = in.readLine()) != null) {
                content.append(line);
                content.append('\n');
            }
        } catch (IOException e) {
            return "";
        }
        // Lines are rejoined with '\n' and the text trimmed; any read error, including a missing
        // file, yields "".
        return content.toString().trim();
    }

    public static String loadClangFormat(File homeDir) {
        File styleFile = new File(homeDir, ".clang-format");
        String content = readText(styleFile);

        if (TextUtils.isEmpty(content)) {
            try {
                // The output is read to its end before waitFor, so the child can't block on a full
                // output pipe; the YAML document markers are then stripped.
                Process process = Runtime.getRuntime().exec(new String[] {FormatterPath.getPath(), "-dump-config"});
                content = FileUtil.readStream(process.getInputStream());
                content = content.replace("---\n", "").replace("\n...", "");
                process.waitFor();
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            }
        }

        return content;
    }
}
