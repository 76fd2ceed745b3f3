// Stand-in for the text-editor library, written from its callers (EditorBuffer); not the published library.
package com.myopicmobile.mywarrior.common;

/**
 * Told of each change of a {@link Document}, after the change is made. Set with
 * {@link Document#setListener(DocumentListener)}.
 */
public interface DocumentListener {

    /** count characters were inserted at offset. */
    void onInsert(Document doc, int offset, int count, long when);

    /** count characters were removed at offset. */
    void onDelete(Document doc, int offset, int count, long when);
}
