package org.caltevan.edit.callback;

/**
 * Caret position as row and column, plus whether it is at the end.
 */
public interface CursorState {

	int getRow();

	int getColumn();

	boolean isAtEnd();

}
