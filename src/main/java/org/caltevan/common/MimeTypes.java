/*
 * Maps file names to MIME types: getFileExtension pulls the extension from a path or URL, and
 * getMimeType looks that extension up first in a fixed table of source-code and project types,
 * then in the platform's MimeTypeMap.
 */
package org.caltevan.common;

import android.webkit.MimeTypeMap;

import java.util.HashMap;

public class MimeTypes
{
    /**
     * Filled once by the static block; keys are lowercase extensions without the dot, and lookups
     * are case-sensitive, so "CPP" misses the table and goes to the platform map.
     */
    private static HashMap<String, String> mimeTypes = new HashMap<String, String>();

    static {
        mimeTypes.put("c", "text/x-csrc");
        mimeTypes.put("cc", "text/x-c++src");
        mimeTypes.put("cpp", "text/x-c++src");
        mimeTypes.put("cxx", "text/x-c++src");
        mimeTypes.put("h", "text/x-chdr");
        mimeTypes.put("hh", "text/x-c++hdr");
        mimeTypes.put("hpp", "text/x-c++hdr");
        mimeTypes.put("hxx", "text/x-c++hdr");
        mimeTypes.put("inc", "text/x-chdr");
        mimeTypes.put("i", "text/x-chdr");
        mimeTypes.put("s", "text/x-ssrc");
        mimeTypes.put("cide", "text/cide-project");
        mimeTypes.put("jks", "sign-key/jks");
        mimeTypes.put("glsl", "text/x-glsl");
		mimeTypes.put("ninja", "text/x-ninja");
		mimeTypes.put("cmake", "text/x-cmake");
		mimeTypes.put("json", "text/x-json");
		mimeTypes.put("swift", "text/x-swift");
		mimeTypes.put("mk", "text/x-makefile");
		mimeTypes.put("sh", "text/x-shell");
		mimeTypes.put("js", "text/x-javascript");
		mimeTypes.put("py", "text/x-python");
		mimeTypes.put("cs", "text/x-csharp");
		mimeTypes.put("php", "text/x-php");
		mimeTypes.put("ini", "text/x-info");
		mimeTypes.put("smali", "text/x-smali");
    }

    public static String getFileExtension(String s) {
        // Any string containing ":/" is treated as a URL and handed to the platform parser.
        if (s.contains(":/")) {
            return MimeTypeMap.getFileExtensionFromUrl(s);
        } else {
            // Takes the text after the file name's last dot, e.g. "dir/a.tar.gz" gives "gz" and "a."
            // gives an empty extension; a dot in a folder name does not count.
            int i = s.lastIndexOf('.');
            if (i > s.lastIndexOf('/')) {
                return s.substring(i + 1);
            } else {
                // Reached when there is no dot or the last dot lies in a folder name, e.g.
                // "my.dir/file".
                return MimeTypeMap.getFileExtensionFromUrl(s);
            }
        }
    }

    public static String getMimeType(String extension) {
        String type = mimeTypes.get(extension);
        if (type == null) {
            // Unlisted extensions fall back to the platform map, which returns null when it has no
            // type either.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
}
