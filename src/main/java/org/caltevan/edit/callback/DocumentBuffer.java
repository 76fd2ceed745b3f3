package org.caltevan.edit.callback;

/**
 * Document contents as text and bytes, with range replacement.
 */
public interface DocumentBuffer {

	void replaceRange(int line, int count, String text);

	void setText(String savedInstanceState);

	byte[] getBytes();

	int[] getCarts();

	/**
	 * Ends an edit session of replaceRange calls; kind names where the edits came from.
	 */
	void endEdit(String kind);

}
