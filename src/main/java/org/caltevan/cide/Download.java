/*
 * Reacts to the system's download-complete broadcast by looking up the finished download by its id
 * in the download manager. Each row that succeeded and whose media type equals the zip MIME type
 * has its content opened, an unzipping toast shown and a background task started. That task
 * unpacks the archive into the app's files/home directory through GccInstaller.unzipTo. If a known
 * sample file then exists there, it opens MainActivity on that file with a message extra.
 */
package org.caltevan.cide;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.c.ide.Callbacks;
import org.c.ide.R;
import org.caltevan.common.MimeTypes;

public class Download extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        action = intent.getAction();

        // Broadcasts without an action are ignored, which also keeps the equals call below from
        // being made on null.
        if (action == null)
            return;

        Log.v("Download", context + "\n" + intent);
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            DownloadManager dmr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            // A missing id extra falls back to 0, and the query is then filtered to that id.
            long did = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            query.setFilterById(did);
            Cursor dc = dmr.query(query);
            int title = dc.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int mediaType = dc.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
            int desc = dc.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
            int uri = dc.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            int status = dc.getColumnIndex(DownloadManager.COLUMN_STATUS);
            String zipMime = MimeTypes.getMimeType("zip");

            for (int i = 0; i < dc.getCount(); i++) {
                dc.moveToPosition(i);
                int s = dc.getInt(status);
                Log.v("Download", dc.getString(title) + "\n" +dc.getString(desc) + "\n"
                        + "status: " + Integer.toHexString(s));
                // Both tests must pass: a failed download or a non-zip file is only logged above
                // and skipped.
                if (DownloadManager.STATUS_SUCCESSFUL == s && zipMime.equals(dc.getString(mediaType))) {
                    Uri ouri = Uri.parse(dc.getString(uri));
                    InputStream istr = null;
                    try {
                        // A missing file is printed and leaves istr null, so this row starts no
                        // unzip.
                        istr = context.getContentResolver().openInputStream(ouri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (istr != null) {
                        Toast.makeText(context, context.getString(R.string.unzipping), Toast.LENGTH_LONG).show();
                        // Parameters are positional: [0] the target home directory, [1] the opened
                        // zip stream, [2] the receiving context.
                        new AsyncTask() {
                            Context mHost;

                            @Override
                            protected Object doInBackground(Object[] params) {
                                try {
                                    // Each progress line from the unzip step is only logged; an
                                    // IOException is printed and the task still returns the marker
                                    // file.
                                    GccInstaller.unzipTo((File) params[0], (InputStream) params[1], new Callbacks.Task() {
                                        @Override
                                        public void run(String output) {
                                            Log.v("Zip", output);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // mHost is set here in the background step because onPostExecute
                                // reads it, and that method runs only after this one returns.
                                mHost = (Context) params[2];
                                return new File((File) params[0], "f/_02.c");
                            }

                            @Override
                            protected void onPostExecute(Object homeFile) {
                                File result = (File) homeFile;

                                // The activity starts only when unpacking produced this file, so
                                // any other zip opens nothing.
                                if (result.exists()) {
                                    Intent pintent;
                                    pintent = new Intent(Intent.ACTION_VIEW);
                                    pintent.setClass(mHost, MainActivity.class);
                                    pintent.setData(Uri.fromFile(result));
                                    pintent.putExtra("message", mHost.getString(R.string.change_your_termux));
                                    // NEW_TASK is needed because a receiver's context is not an
                                    // activity.
                                    pintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mHost.startActivity(pintent);
                                }
                            }
                        }.execute(new File(context.getFilesDir(), "home"), istr, context);
                    }
                }
            }
            dc.close();
        }
    }
}
