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

	void setSelection(int[] bBuff);

	boolean findAndReplace(StringBuffer buffer, int[] bBuff);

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

	void setColorScheme(String plab);

	void setData(String[] data);

	void setFont(int pos);

	void setFontSize(float size);

	void setTabWidth(int pos);

	void setWordWrap(boolean readBoolDefValue);

	boolean hasInputFocus();
	
}
