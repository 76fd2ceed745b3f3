/*
 * Deletes the files a FileActionCallback has selected on a background thread while a progress
 * notice shows. onPreExecute fetches the list on the UI thread and cancels the task when it is
 * empty; otherwise doInBackground deletes the files and onPostExecute dismisses the notice and
 * calls onFilesProcessed only when deletion returned true.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

import org.caltevan.util.FileUtil;

/* package */class DeleteFilesTask extends AsyncTask
{
    private final FileActionCallback callback;
    private Activity activity;
    private ArrayList<File> selectedFiles;

    DeleteFilesTask(Activity activity, FileActionCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
    }

    protected Boolean deleteFiles(Object... params)
    {
        return FileUtil.deleteFiles(selectedFiles, true);
    }

    protected void onDeleteFinished(Boolean result)
    {
        ProgressNotifier.dismissCurrent();
        if (result)
            callback.onFilesProcessed();
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return deleteFiles(params);
    }

    @Override
    protected void onPostExecute(Object o)
    {
        onDeleteFinished((Boolean)o);
    }

    @Override
    protected void onPreExecute()
    {
        selectedFiles = callback.getSelectedFiles();
        if (selectedFiles.size() <= 0) {
            cancel(false);
            return;
        }
        ProgressNotifier.showProgress(activity, "删除", "请稍后...");
    }
}
