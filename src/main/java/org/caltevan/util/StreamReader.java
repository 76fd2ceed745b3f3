/*
 * Drains an input stream on its own thread, decoding it with the platform charset and appending to
 * a shared StringBuilder, which is complete only once the thread ends.
 */
package org.caltevan.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a stream to its end into a StringBuilder when started.
 */
public class StreamReader extends Thread {
	private final InputStream input;
	private final StringBuilder out;

	public StreamReader(InputStream input, StringBuilder out) {
		this.input = input;
		this.out = out;
	}

	@Override
	public void run() {
		char[] buf = new char[4096];
		int len;
		try (Reader reader = new InputStreamReader(input)) {
			while ((len = reader.read(buf)) > 0)
				out.append(buf, 0, len);
		} catch (IOException e) {
			// A read error ends the thread, keeping what was appended so far.
			e.printStackTrace();
		}
	}
}
