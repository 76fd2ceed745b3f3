package org.caltevan.edit.callback;

/**
 * Document contents as text and bytes, with range replacement.
 */
public interface DocumentBuffer {

	void replaceRange(int offset, int count, String text);

	void setText(String text);

	byte[] getBytes();

	int[] getCursors();

	/**
	 * Ends an edit session of replaceRange calls; kind names where the edits came from.
	 */
	void endEdit(String kind);

}
