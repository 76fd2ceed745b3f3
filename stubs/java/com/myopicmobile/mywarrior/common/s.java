// Stand-in for the text-editor library, written from its callers (FileUtil, CompletionTask, MainActivity); not the published library.
package com.myopicmobile.mywarrior.common;

/**
 * {@link TextPosition} under its short name: new s(line, column), a() = line, b() = column.
 */
public class s extends TextPosition {

    public s(int line, int column) {
        super(line, column);
    }
}
