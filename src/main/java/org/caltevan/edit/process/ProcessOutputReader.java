/*
 * Reads replacement lines from a process's output on a thread started by the constructor and
 * reports each one to the EditorListener as a character-offset edit. onFinished is called at end
 * of stream. Offsets in the output index into bytes.
 */
package org.caltevan.edit.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.caltevan.edit.callback.EditorListener;

public class ProcessOutputReader extends Thread {

	private EditorListener listener;

	private final byte[] bytes;
	private final InputStream stream;

	public ProcessOutputReader(EditorListener listener, byte[] bytes, InputStream stream) {
		this.listener = listener;
		this.bytes = bytes;
		this.stream = stream;
		start();
	}

	public void run() {

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				stream));

		try {

			int offset = 0;
			int offsetUTF = 0;

			for (;;) {
				String result = reader.readLine();
				if (result == null)
					break;

				if (result.endsWith("</replacement>")) {

					// A line split on quotes gives five parts: part 1 is the byte offset, part 3
					// the byte count, and part 4 holds the text between '>' and '<'.
					String val[] = result.split("'", 5);

					if (val.length == 5) {

						String text = val[4].substring(1, val[4].indexOf("<"));

						int replOff = Integer.parseInt(val[1]);
						int replEnd = Integer.parseInt(val[3]);

						String utf8 = new String(bytes, replOff, replEnd);

						// byte offsets are turned into character offsets
						String prefixUTF8 = new String(bytes, offset, replOff
								- offset);

						offset = replOff;

						offsetUTF += prefixUTF8.length();

						if (text.length() > 0) {

							// Turns "a&lt;b&#10;" into "a<b" plus a newline.
							text = text.replace("&#10;", "\n");
							text = text.replace("&#13;", "\r");
							text = text.replace("&lt;", "<");

						}

						listener.onReplace(offsetUTF, utf8.length(), text);
					}

				}
			}
			listener.onFinished();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
