// Stand-in for the text-editor library, written from its callers (ClangCompletion, FileUtil, CompletionTask, MainActivity); not the published library.
package com.myopicmobile.mywarrior.common;

/**
 * A place in a text as a line and a column, both as the creator counts them (FileUtil makes
 * 1-based lines and 1-based byte columns for clang).
 */
public class TextPosition {

    private final int line, column;

    public TextPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    @Override
    public String toString() {
        return line + ":" + column;
    }
}
