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
		 * isDeleted tells whether content belongs to a removed entry.
		 */
		void onEntryChanged(String path,boolean isDeleted,CharSequence content);
	}
	
	public static interface Clock
	{
		long getTimestamp();
	}
}
