package org.caltevan.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The app's uncaught-exception handler: writes the stack trace to files/crash.log, then hands the
 * exception on to the handler that was there before.
 */
public class TaskRegistry implements Thread.UncaughtExceptionHandler
{
	private static final TaskRegistry instance = new TaskRegistry();
	private Thread.UncaughtExceptionHandler previous;
	private File logFile;

	public static TaskRegistry getInstance()
	{
		return instance;
	}

	public void init(Context context)
	{
		logFile = new File(context.getFilesDir(), "crash.log");
		// The handler found at the first init is the one handed on to, so a later handler that
		// hands on to this one cannot make a loop.
		if (previous == null)
			previous = Thread.getDefaultUncaughtExceptionHandler();
		if (Thread.getDefaultUncaughtExceptionHandler() != this)
			Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true)))
		{
			out.println(thread.getName());
			e.printStackTrace(out);
		}
		catch (IOException io)
		{
			Log.e("TaskRegistry", "crash.log", io);
		}
		if (previous != null)
			previous.uncaughtException(thread, e);
	}
}
