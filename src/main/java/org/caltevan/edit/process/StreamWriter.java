/*
 * Writes one byte array to an output stream on its own thread, started by the constructor. The
 * stream is then closed, so its reader sees end of input.
 */
package org.caltevan.edit.process;

import java.io.IOException;
import java.io.OutputStream;

public class StreamWriter extends Thread {

	private final byte[] data;
	private final OutputStream stream;

	public StreamWriter(byte[] data, OutputStream out) {
		this.data = data;
		stream = out;
		start();
	}

	public void run() {
		try (OutputStream out = stream) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
