// Stand-in for the text-editor library, written from its callers (GotoLineDialog, FreeView); not the published library.
package com.myopicmobile.mywarrior.common;

/**
 * The document type as the editor view's getDocument() returns it. {@link Document} extends it.
 */
public abstract class AbstractDocument {

    /** Zero-based line of the character at offset. */
    public abstract int findLineNumber(int offset);

    /** Length of the text including the trailing end character. */
    public abstract int getTextLength();

    /** Start offset of a zero-based line, or -1 when there is no such line. */
    public abstract int getLineOffset(int line);
}
