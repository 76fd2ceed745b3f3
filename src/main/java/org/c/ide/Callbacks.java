package org.c.ide;

import java.util.List;
import java.util.Map;

public class Callbacks
{
	public static interface ProgressListener
	{
		void onProgress(int progress);
	}

	public static interface Task
	{
		void run(String path);
	}

	public static interface StringArrayCallback
	{
		void onStrings(String[] data);
	}

	public static interface StringListCallback
	{
		void onStrings(List<String> data);
	}

	public static interface FileInfoCallback
	{
		void onFileInfo(String result, String currentFile, String currentCode);
	}

	/**
	 * shouldSave is asked before writing; onSaved runs only after a successful write.
	 */
	public static interface FileSaveListener
	{
		void onSaved(String path,CharSequence content);
		boolean shouldSave(String path, CharSequence content);
	}
	
	public static interface EntryConsumer
	{
		void accept(Map.Entry<String,CharSequence> entry);
	}
	
	public static interface EntryChangeListener
	{
		/**
		 * fromFile tells whether content was just read from the file, rather than taken from the
		 * texts held in memory or made as a notice that the file could not be read.
		 */
		void onEntryChanged(String path,boolean fromFile,CharSequence content);
	}
	
	public static interface Clock
	{
		long getTimestamp();
	}
}
