/*
 * Callbacks that editor action modes use to open and save files, reach project data, pass back
 * results and refresh when a buffer's matches or annotations change.
 */
package org.caltevan.edit.callback;

import android.view.View;

import java.io.File;

import org.caltevan.common.ProjectData;
import org.caltevan.edit.EditorBuffer;

public interface ActionModeHandler {

	boolean openFile(File file);

	File getFile();

	void save();

	void startActionModeByView(View v);

	ProjectData getProjectData();

	void handleResult(Object result);

	boolean isProjectOpen(File file);

	/**
	 * The search matches or annotations of buffer changed.
	 */
	void updateActionMode(EditorBuffer buffer);

}
