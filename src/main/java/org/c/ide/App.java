/*
 * Keeps, for the whole process, a map from a path string to its edited text, and writes entries
 * back to storage. Screens read and change the map through getValue, putValue and removeValue, and
 * walk it with forEachEntry. They call save or saveAll with a listener that first approves each
 * write and then hears of it. When the process starts, onCreate also sets up the formatter paths,
 * the gift store and the crash task registry.
 */
package org.c.ide;

import android.app.Application;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.c.ide.store.GiftStore;
import org.caltevan.util.FileUtil;

public class App extends Application
{
	HashMap<String,CharSequence> values;
	
	public App()
	{
		values = new HashMap<String,CharSequence>();
	}
	
	public CharSequence getValue(String path)
	{
		return values.get(path);
	}
	public void putValue(String path,CharSequence value)
	{
		values.put(path,value);
	}
	
	public void forEachEntry(org.c.ide.Callbacks.EntryConsumer consumer)
	{
		for (Map.Entry<String,CharSequence> entry:values.entrySet())
		{
			consumer.accept(entry);
		}
	}
	
	/**
	 * Returns true only when the path is held, the listener agrees, a stream opens and
	 * FileUtil.writeText reports success, and only then is onSaved called. A path such as "C:/x"
	 * matches no prefix and gives false.
	 */
	public boolean save(String path,Callbacks.FileSaveListener listener)
	{
		if (values.containsKey(path))
		{
			CharSequence value=values.get(path);
			if (listener.shouldSave(path,value))
			{
				OutputStream o;
				// An absolute path is opened directly; content: and file: strings go through the
				// content resolver as URIs, in "wt" mode so a shorter text leaves no old tail.
				if (path.startsWith("/"))
					try
					{
						o = new FileOutputStream(path);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
						return false;
					}
				else if (path.startsWith("content:") || path.startsWith("file:"))
					try
					{
						o = getContentResolver().openOutputStream(Uri.parse(path), "wt");
					}
					catch (FileNotFoundException|SecurityException e)
					{
						e.printStackTrace();
						return false;
					}
				else return false;
				if (FileUtil.writeText(o,value))
				{
					listener.onSaved(path,value);
					return true;
				}
				else return false;
			}
			else return false;
		}
		else return false;
	}
	
	public boolean saveAll(Callbacks.FileSaveListener listener)
	{
		boolean hasSaved=false;
		for (String filename:values.keySet())
		{
			// The non-short-circuit |= makes every held path get a save attempt even after one
			// succeeds, so the result is true if any entry was written.
			hasSaved |= save(filename,listener);
		}
		return hasSaved;
	}
	
	public void removeValue(String path)
	{
		if (values.containsKey(path))
		{
			values.remove(path);
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// These three set-up calls run in this order each time the process is created.
		FormatterPath.init(this);
		GiftStore.init(getApplicationContext());
		org.caltevan.crash.TaskRegistry.getInstance().init(this);
	}
}
