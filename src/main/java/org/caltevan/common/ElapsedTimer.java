/*
 * Logs a labelled start message when constructed, then each logElapsed call logs the seconds since
 * construction, taken from System.nanoTime differences.
 */
package org.caltevan.common;

import android.util.Log;

public class ElapsedTimer
{
	private final long startNanos;
	private String label;

	public ElapsedTimer(String label)
	{
		this.label = label;
		startNanos = System.nanoTime();
		Log.v("TimeLog", this.label + " start");
	}

	public void logElapsed(String text)
	{
		long diff = System.nanoTime() - startNanos;
		Log.v("TimeLog", label + "(" + text + "): " + (diff * 1e-9));
	}
}
