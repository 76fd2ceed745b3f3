package org.caltevan.edit.callback;

/**
 * ProcessOutputReader passes a character offset and length as onReplace's first two arguments.
 */
public interface EditorListener {

void onReplace(int offset, int count, String text);

void onStart();

void onFinished();

/** Runs the formatter over the whole text. */
void formatDocument();

/** Applies the replacements gathered through onReplace. */
void formatAsync();


}
