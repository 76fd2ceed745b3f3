/*
 * Declares two callbacks: one receives a changed File, the other takes no argument.
 */
package org.caltevan.cide.views;

import java.io.File;

public interface FileCallback {

	void onFileChanged(File file);
	void onRefresh();
}
