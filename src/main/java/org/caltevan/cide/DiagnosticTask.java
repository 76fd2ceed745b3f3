/*
 * Runs a diagnostics pass for the current editor and draws the results. run snapshots the file
 * path and text and pushes the text through ClangCompletion.updateFileCode; diagnostics are
 * requested only from that call's completion callback. resultListener then drops stale results,
 * clears old spans, parses each output line into host messages and highlighted ranges, and
 * invalidates the host. setEditor and run share ignoreOutput: between switching editors and the
 * next run, results only clear spans.
 */
package org.caltevan.cide;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.c.ide.Callbacks.StringArrayCallback;
import org.caltevan.cide.views.MessageKind;
import org.caltevan.edit.callback.EditorView;

public class DiagnosticTask implements Runnable {
    private void requestDiagnostics() {
        ClangCompletion.requestDiagnostics(currentFile, ClangCompletion.sourceMode, resultListener);
    }

    public void setEditor(final EditorView editor) {
        this.editor = editor;
        // Results that arrive for the previous editor after the switch still clear spans, but they
        // add nothing.
        ignoreOutput = true;
    }

    @Override
    public void run() {
        ignoreOutput = false;
        if (stopped) {
            return;
        }
        currentFile = ClangCompletion.addSourceExtension(editor.getFilePath());
        lastText = editor.getText().toString();
        // Diagnostics are requested only after the snapshot in lastText has been sent.
        ClangCompletion.updateFileCode(currentFile, lastText, () -> DiagnosticTask.this.requestDiagnostics());
    }

    private boolean ignoreOutput;
    private EditorView editor;
    private String lastText;
    private String currentFile;
    private EditorHost host;
    private Pattern digitPattern = Pattern.compile("\\d+");

    public DiagnosticTask(EditorHost host) {
        this.host = host;
    }

    private StringArrayCallback resultListener = new StringArrayCallback() {

        @Override
        public void onStrings(String[] text) {
            if (!editor.getText().toString().equals(lastText) || !ClangCompletion.addSourceExtension(editor.getFilePath()).equals(currentFile)) {
                // 源代码已更改，此结果无效
                return;
            }
            MessageKind kind;
            // Spans are cleared before the ignoreOutput check, so a switched editor loses its old
            // marks.
            host.clearSpans(String.class);
            if (ignoreOutput) {
                return;
            }
            boolean isNote = false;
            int lastLine = 1;
            int lastColumn = 1;
            Log.v("Diagnostic", "currentFile: " + currentFile);
            for (String diagnose : text) {
                Log.v("Diagnostic", "currentFile: " + diagnose);
                DiagnosticParser parser;
                // Lines that start with the file path are primary diagnostics; any other line
                // counts only inside a note chain.
                if (diagnose.startsWith(currentFile)) {
                    int index = currentFile.indexOf(':');
                    if (index >= 0) {
                        diagnose = diagnose.substring(currentFile.length());
                    }
                    parser = new DiagnosticParser(lastLine, lastColumn, diagnose);
                    parser.parse();
                    if (parser.isInvalid()) {
                        continue;
                    }
                    lastLine = parser.getLine();
                    lastColumn = parser.getColumn();
                    // Once an "in file included from" note is seen, isNote stays set until a later
                    // unprefixed line without that phrase ends the chain.
                    isNote = diagnose.contains(" note: in file included from ") || isNote;
                    String extra = parser.getExtra();
                    kind = host.addMessage(lastLine, lastColumn, diagnose);
                    if (extra == null) {
                        continue;
                    }
                    // Numbers in extra are taken in groups of four. For "{12:5-12:9}", range
                    // becomes 12,5,12,9, and the '}' after the fourth number makes it a
                    // highlighted range; otherwise the group is dropped.
                    Matcher matcher = digitPattern.matcher(extra);
                    int count = 0;
                    int[] range = new int[4];
                    while (matcher.find()) {
                        range[count++] = Integer.parseInt(matcher.group());
                        if (count == 4) {
                            char endChar = extra.charAt(matcher.end());
                            if (endChar == '}') {
                                try {
                                    host.addRange(range, kind);
                                } catch (Exception e) {
                                    Log.e("Diagnostic", "addErrorRange", e);
                                }
                            }
                            count = 0;
                        }
                    }
                    continue;
                } else if (isNote) {
                    // Continuation lines reuse the last primary position.
                    host.addMessage(lastLine, lastColumn, diagnose);
                    if (!diagnose.contains(" note: in file included from ")) {
                        isNote = false;
                    }
                    continue;
                }
            }
            host.postInvalidate();
        }
    };
    public boolean stopped;
}
