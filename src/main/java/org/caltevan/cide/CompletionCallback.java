/*
 * Takes a list of completion strings and shows them in the editor's completion popup at a fixed
 * start offset, unless the caret has meanwhile left the identifier that begins there.
 */
package org.caltevan.cide;

import java.util.List;

import org.c.ide.Callbacks.StringListCallback;
import org.caltevan.edit.callback.EditorView;
import org.caltevan.util.FileUtil;

class CompletionCallback implements StringListCallback {
private EditorView editor;
private final int startOffset;

CompletionCallback(EditorView editor, int startOffset) {
	this.editor = editor;
	this.startOffset = startOffset;
}

@Override
public void onStrings(List<String> strings) 
{
	
	// If the identifier under the caret no longer starts at startOffset, the list is stale, so the
	// popup is hidden instead.
	if(FileUtil.findIdentifierStart (editor.getText (), editor.getCaretPosition ())!= startOffset)
	{
		editor.hideCompletion();
		return;
	}
	editor.setData (strings.toArray (new String[strings.size ()]));
	editor.showCompletion (startOffset, null);
}
}
