package org.caltevan.edit.callback;

/**
 * Caret position as row and column, plus whether it is at the end.
 */
public interface CursorState {

	int getRow();

	int getColumn();

	/**
	 * Whether the caret is still at the end of the word the position was taken for; row and
	 * column are brought up to date when it is.
	 */
	boolean isAtEnd();

}
