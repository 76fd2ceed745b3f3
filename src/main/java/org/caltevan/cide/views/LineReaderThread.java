/*
 * Reads an input stream on its own thread, one line at a time, and passes each line to the
 * subclass's onLine until the stream ends. The constructor starts the thread itself, so callers
 * must not call start again.
 */
package org.caltevan.cide.views;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

abstract class LineReaderThread extends Thread {

	private InputStream is;

	public LineReaderThread(InputStream output) {
		is = output;
		start();
	}

	abstract void onLine(String line);

	@Override
	public void run() {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			for (;;) {
				String line = br.readLine();
				if (line == null)
					break;
				onLine(line);
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
