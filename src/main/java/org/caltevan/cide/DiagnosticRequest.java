package org.caltevan.cide;

import org.c.ide.Callbacks.StringArrayCallback;

/**
 * Holds one diagnostic command with its callback. The lines field stays mutable so the output can
 * be filled in after construction.
 */
class DiagnosticRequest {
    public final String command;
    public final boolean verbose;
    public final StringArrayCallback listener;
    public String[] lines;

    public DiagnosticRequest(String command, boolean verbose, StringArrayCallback listener) {
        this.command = command;
        this.verbose = verbose;
        this.listener = listener;
    }
}
