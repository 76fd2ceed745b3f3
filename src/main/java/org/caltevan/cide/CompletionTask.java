package org.caltevan.cide;

import org.c.ide.Callbacks.FileInfoCallback;
import org.caltevan.edit.callback.CursorState;
import org.caltevan.edit.callback.EditorView;
import org.caltevan.util.FileUtil;

class CompletionTask implements Runnable {
	@Override
	public void run() {
		FileInfoCallback fileInfoCB = new FileInfoCallback() {

			@Override
			public void onFileInfo(String result, String fileName, String code) {
				
				// The callback is discarded when the file it reports no longer matches the one
				// open in the editor.
				if (!ClangCompletion.addSourceExtension(editor.getFilePath ()).equals (fileName)) {
					 
					editor.hideCompletion();
					return;
				}
				int curOffset = editor.getCaretPosition ();
				CharSequence editable = editor.getText ();
				// Same staleness check as isAtEnd(): the caret must still be inside the identifier
				// starting at startOffset.
				if (FileUtil.findIdentifierStart (editable, curOffset) != startOffset) {
					 
					editor.hideCompletion();
					return;
				}

				// The prefix ends at the caret, capped at the text length, for example text
				// "foo.ba" with startOffset 4 and caret 6 gives "ba".
				ClangCompletion.showFilteredCompletions(editor, startOffset, editable

				.subSequence(startOffset,
						Math.min(editable.length(), curOffset)).toString());
			}
		};

		// The start offset is stored globally before the request is queued.
		ClangCompletion.completionStart = this.startOffset;
		ClangCompletion.updateCompletionPosition(
		 
				new CursorState() {
					public com.myopicmobile.mywarrior.common.TextPosition position;
					@Override
					public int getRow() {
						
						return position.getLine ();
					}
					@Override
					public int getColumn() {
						return position.getColumn ();
					}
					// Valid only while the caret is still in the identifier the completion started at
					@Override
					public boolean isAtEnd() {
						CharSequence cs = editor.getText ();
						int start = FileUtil.findIdentifierStart (cs, editor
								.getCaretPosition ());
						if (startOffset == start) {
							// The position is refreshed only while the identifier start is
							// unchanged, so getRow and getColumn show the last valid value.
							position = FileUtil.getCursorPosition (cs,
									startOffset);
							return  true;
						}
						return false;
					}
				}, fileInfoCB);
	}

	private EditorView editor;
	private int startOffset;

	CompletionTask(EditorView editor, int startOffset) {
		this.editor = editor;
		this.startOffset = startOffset;
	}

}
