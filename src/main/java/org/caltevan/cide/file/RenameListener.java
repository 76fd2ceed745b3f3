/*
 * Renames or moves a file on click: it resolves the target path, creates missing parent
 * directories, and shows a failure toast if that or the rename fails. On success it updates the
 * list entry, copies any content the App keeps under the old path to the new one, renames a
 * matching tab, and starts MainActivity with a file-moved action.
 */
package org.caltevan.cide.file;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.termux.TerminalPaths;

import java.io.File;
import java.io.IOException;

import org.c.ide.App;
import org.c.ide.R;
import org.caltevan.cide.MainActivity;
import org.caltevan.cide.views.FileAdapter;
import org.caltevan.cide.views.Tabs;

public class RenameListener implements View.OnClickListener {
	private final String sourcePath;
	private FileAdapter adapter;
	private final String targetPath;
	private int position;

	public RenameListener(int position, String sourcePath, String targetPath,
			FileAdapter adapter) {
		this.position = position;
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view) {
		File sourceFile = new File(sourcePath);
		File targetFile;
		// Absolute paths are used as given, "~/" is resolved under TerminalPaths.home, and anything else is
		// resolved beside the source file.
		if (targetPath.startsWith(File.separator)) {
			targetFile = new File(targetPath);
		} else if (targetPath.startsWith("~/")) {
			targetFile = new File(TerminalPaths.home,
					targetPath.substring(2));
		} else {
			targetFile = new File(sourceFile.getParent(), targetPath);
		}
		try {
			// If canonicalization fails, the unresolved path is kept and the rename still goes
			// ahead.
			targetFile = targetFile.getCanonicalFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		File targetDir = targetFile.getParentFile();
		Context ctx = view.getContext();

		// Short-circuiting means the rename is tried only after the parent directory exists or has
		// been created.
		if (!(targetDir.exists() || targetDir.mkdirs())
				|| !sourceFile.renameTo(targetFile)) {
			// 源文件如果是目录，目标文件是源文件或者源文件子目录时会失败
			Toast.makeText(ctx, R.string.failed, Toast.LENGTH_SHORT).show();
		} else {
			adapter.replaceEntry(position, sourceFile, targetFile);
			Context ctxApp = ctx.getApplicationContext();
			if (ctxApp instanceof App) {
				App app = (App) ctxApp;
				// The lookup uses the original sourcePath string while storing under the canonical
				// target path; the old key is not removed here.
				CharSequence content = app.getValue(sourcePath);
				if (content != null) {
					app.putValue(targetFile.toString(), content);
				}
			}
			// Tabs are found through the root view; if the layout has none, the tab step is
			// skipped.
			Tabs tabs = (Tabs) view.getRootView().findViewById(R.id.tabs);
			if (tabs != null) {
				tabs.renameTab(sourceFile, targetFile);
			}

			// notify MainActivity that a file was moved
			ctx.startActivity(new Intent("action.SOME_FILE_DELETE", null, ctx,
					MainActivity.class));
		}
	}
}
