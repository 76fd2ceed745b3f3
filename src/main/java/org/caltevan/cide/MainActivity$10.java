package org.caltevan.cide;

import com.myopicmobile.mywarrior.common.s;

import java.util.ArrayList;
import java.util.Collections;

import org.c.ide.Callbacks;

/**
 * A go-to task that asks Clang for information at the stored position.
 */
class MainActivity$10 extends MainActivity.GoToTask {
  final MainActivity mainActivity;

  MainActivity$10(MainActivity mainactivity, s options) {
    mainactivity.super(options);
    mainActivity = mainactivity;
  }

  @Override
  public void run() {
    ClangCompletion.query(this.position, new Callbacks.FileInfoCallback() {
          @Override
          public void onFileInfo(String diag, String inputFile, String content) {
            // Results are used only when they refer to the file still open.
            if (ClangCompletion.addSourceExtension(mainActivity.editor.getFilePath()).equals(inputFile)) {
              // Results are dropped if the editor text changed after the query, because they would
              // be stale.
              if (!content.equals(mainActivity.editor.getText()))
                return;

              final ArrayList items = new ArrayList();
              if (diag.length() > 0) {
                // Each block separated by a blank line becomes one list entry.
                Collections.addAll(items, diag.split("\n\n"));
              }

              // The list is shown on the UI thread.
              mainActivity.runOnUiThread(mainActivity.new ShowListTask(items, false));
            }
          }
        });
  }
}
