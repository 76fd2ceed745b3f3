package org.caltevan.edit.callback;

import android.content.Context;
import android.view.View;

import org.c.ide.Callbacks;

/**
 * Editor operations used by the completion popup and others; also receives entry changes.
 */
public interface EditorView extends Callbacks.EntryChangeListener {

	void setLineText(int index, CharSequence seq);

	void setLineHighlight(int line, boolean error);

	void findText(String data, boolean isForward);

	void setSelection(int[] range);

	boolean findAndReplace(StringBuffer text, int[] range);

	void setCompletionEnabled(int type, boolean en);

	public boolean setEditable(boolean en);

	int getCaretPosition();

	Context getContext();

	CharSequence getText();

	void moveCaret(int newPos);

	boolean handleKey(int keyCode);

	boolean isReadOnly();

	boolean isModified();

	boolean isContentDirty();

	String getSelectedText();

	boolean hasSelection();
	
	/**
	 * View the completion popup is shown against.
	 */
	View getAnchorView();

	void hideKeyboard();

	void setColorScheme(String json);

	void setData(String[] data);

	void setFont(int pos);

	void setFontSize(float size);

	void setTabWidth(int width);

	void setWordWrap(boolean enabled);

	boolean hasInputFocus();

	/**
	 * Path of the open file, "" for none.
	 */
	String getFilePath();

	/**
	 * Whether a completion list for the current word has begun, so typing filters it.
	 */
	boolean isFilterEnabled();

	/**
	 * Starts (true) or ends (false) completion; returns whether completion is now under way.
	 */
	boolean beginCompletion(boolean start);

	/**
	 * Puts the #include name or path typed before the caret into row. startIndex gets its start
	 * offset, 1 for a quoted #include (else 0), and the offset of the path's first '/' (else -1).
	 * Returns whether the caret is in an #include.
	 */
	boolean extractContext(StringBuffer row, int[] startIndex);

	/**
	 * Sets the start of the word being completed; returns whether it changed.
	 */
	boolean setWordStart(int start);

	/**
	 * Shows the completion list for the word at start, filtered by prefix (null: unfiltered).
	 */
	void showCompletion(int start, CharSequence prefix);

	void hideCompletion();

	/**
	 * Forgets the word being completed, so the next one asks for a new list.
	 */
	void resetCompletion();

	boolean isCompletionVisible();

	/**
	 * Moves the visible completion list to the text offset position.
	 */
	void showCompletionAt(int position);

	boolean isCompletionAllowed();

}
