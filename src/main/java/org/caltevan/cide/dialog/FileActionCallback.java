/*
 * Lets file tasks fetch the selection and report when processing ends.
 */
package org.caltevan.cide.dialog;

import java.io.File;
import java.util.ArrayList;

public interface FileActionCallback
{
    void onFilesProcessed();
    ArrayList<File> getSelectedFiles();
    void cancelSearch();
}
