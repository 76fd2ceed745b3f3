/*
 * Loads a document's text for an editor listener, either from the App's cache or by reading the
 * URI's stream on a background thread. The constructor opens the stream at once, so execute must
 * come after it. On a cache hit or a failed open, the task cancels itself, so onPostExecute is not
 * delivered, and it reports right away with false. A background read reports with true. Paths that
 * start with "/" become file URIs.
 */
package org.caltevan.cide;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.c.ide.App;
import org.caltevan.util.FileUtil;

class OpenFileTask extends AsyncTask {
	private final Uri uri;
	private final org.c.ide.Callbacks.EntryChangeListener listener;
	private InputStream input;
	private final String path;

	OpenFileTask(Context context, org.c.ide.Callbacks.EntryChangeListener listener, String path) {
		this.listener = listener;
		uri = Uri.parse(path.startsWith("/") ? "file://" + path : path);
		this.path = path;
		openStream(context);
	}

	private void openStream(Context context) {
		ClangCompletion.setCurrentTask(this);
		CharSequence cached = null;
		if (context.getApplicationContext() instanceof App)
			cached = ((App) context.getApplicationContext()).getValue(path);
		if (cached != null) {
			// cached content is delivered right away, no background read needed
			cancel(false);
			listener.onEntryChanged(path, false, cached);
		} else {
			try {
				input = context.getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException | SecurityException e) {
				e.printStackTrace();
				cancel(false);
				listener.onEntryChanged(path, false, "/*文件无法读取*/\n" + path + "\n" + uri + "\n" + e);
			}
		}
	}

	protected String readContent(String... params) {
		try {
			// If the read is interrupted, the result is null and publishResult sends nothing.
			return FileUtil.readStream(input);
		} catch (InterruptedException e) {
			Log.e("OpenFileTask", e.getLocalizedMessage(), e);
		}
		return null;
	}

	protected void publishResult(CharSequence result) {
		if (result != null)
			listener.onEntryChanged(path, true, result);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return readContent((String[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		publishResult((CharSequence) result);
	}
}
