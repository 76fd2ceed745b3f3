/*
 * Reads a stream line by line on its own thread, started by the constructor. Each line is logged
 * as an error until end of stream.
 */
package org.caltevan.edit.process;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamDrainer extends Thread {

	private final InputStream stream;

	public StreamDrainer(InputStream stream) {
		this.stream = stream;
		start();
	}

	public void run() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				stream));

		try {
			for (;;) {
				String result = reader.readLine();
				if (result == null)
					return;
				Log.e("Format Err", result);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
