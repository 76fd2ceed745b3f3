/*
 * Drains an input stream on its own thread, which the constructor starts, joining lines into the
 * given buffer; with a null buffer the lines are read and discarded.
 */
package org.caltevan.cide;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class StreamGobbler extends Thread {
	private final BufferedReader reader;
	private final StringBuffer output;

	public StreamGobbler(InputStream in, StringBuffer out) {
		reader = new BufferedReader(new InputStreamReader(in));
		output = out;
		start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				String line = reader.readLine();
				if (line == null) {
					break;
				}
				if (output != null) {
					// A newline goes only between lines, so nothing precedes the first line
					// written into an empty buffer.
					if (output.length() > 0)
						output.append('\n');
					output.append(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
