/*
 * Writes bitmaps as PNG files into the shared Pictures folder and asks the media scanner to index
 * a given file so galleries list it; scanning is a separate call made after saving.
 */
package org.caltevan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Images kept where a gallery sees them: the shared Pictures folder, scanned into the media store.
 */
public class ImageStore {

	public static File imageFile(Context context, String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
	}

	public static void saveBitmap(Context context, Bitmap bitmap, String name) throws IOException {
		File file = imageFile(context, name);
		// The folder is created only when missing, and a failed mkdirs becomes an IOException
		// before any file is opened.
		if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs())
			throw new IOException("cannot create " + file.getParent());
		FileOutputStream out = new FileOutputStream(file);
		try {
			// A false return from compress is raised as an IOException.
			if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
				throw new IOException("cannot write " + file);
		} finally {
			// The stream is closed even when compress fails or throws.
			out.close();
		}
	}

	public static void scanFile(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/png"}, null);
	}
}
