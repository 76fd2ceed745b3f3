/*
 * Lists one directory's entries on a background thread and hands them, as full paths, to a
 * string-array callback on the UI thread. doInBackground passes its arguments to listDirectory,
 * and onPostExecute passes the result to deliverResult, which calls the listener.
 */
package org.caltevan.cide.filesystem;

import android.os.AsyncTask;

import java.io.File;

import org.c.ide.Callbacks;

public class DirectoryListTask extends AsyncTask<String, String, String[]> {
    private Callbacks.StringArrayCallback listener;

    public DirectoryListTask(Callbacks.StringArrayCallback stringArrayCallback) {
        this.listener = stringArrayCallback;
    }

    protected String[] listDirectory(String... strings) {
        String[] files = null;
        // Anything other than exactly one path, a path that is not a directory, or a failed list()
        // leaves the result null, and the listener receives that null.
        if (strings != null && strings.length == 1) {
            File dir = new File(strings[0]);
            if (dir.isDirectory()) {
                files = dir.list();
                // as paths, which the list shows past its folder and opens
                for (int i = 0; files != null && i < files.length; i++)
                    files[i] = new File(dir, files[i]).getPath();
            }
        }
        return files;
    }

    protected void deliverResult(String[] result) {
        this.listener.onStrings(result);
    }

    @Override
    protected String[] doInBackground(String... params) {
        return listDirectory(params);
    }

    @Override
    protected void onPostExecute(String[] result) {
        deliverResult(result);
    }
}
