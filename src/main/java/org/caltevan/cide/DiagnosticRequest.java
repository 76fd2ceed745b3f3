/*
 * Carries one diagnostics request: the target file, a mode flag and the result callback, all fixed
 * at construction. lines stays writable afterwards.
 */
package org.caltevan.cide;

import org.c.ide.Callbacks.StringArrayCallback;

class DiagnosticRequest {
    public final String fileName;
    public final boolean sourceMode;
    public final StringArrayCallback listener;
    public String[] lines;

    public DiagnosticRequest(String fileName, boolean sourceMode, StringArrayCallback listener) {
        this.fileName = fileName;
        this.sourceMode = sourceMode;
        this.listener = listener;
    }
}
