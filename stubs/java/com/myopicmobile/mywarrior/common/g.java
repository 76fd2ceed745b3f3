// Stand-in for the text-editor library, written from its callers (GotoLineDialog, FreeView); not the published library.
package com.myopicmobile.mywarrior.common;

/**
 * The document type under its short name, as the editor view's getDocument() returns it.
 * {@link Document} extends it; the short names are the readable methods below.
 */
public abstract class g {

    public abstract int findLineNumber(int offset);

    public abstract int getTextLength();

    public abstract int getLineOffset(int line);

    /** Zero-based line of the character at offset; see {@link #findLineNumber(int)}. */
    public int c(int offset) {
        return findLineNumber(offset);
    }

    /** Length of the text including the trailing end character; see {@link #getTextLength()}. */
    public int g() {
        return getTextLength();
    }

    /** Start offset of a zero-based line, or -1 when there is no such line; see {@link #getLineOffset(int)}. */
    public int e(int line) {
        return getLineOffset(line);
    }
}
