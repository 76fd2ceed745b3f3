/*
 * Editor callbacks for diagnostics: messages by line and column, highlighted ranges, span
 * clearing, error check and redraw.
 */
package org.caltevan.cide;

import org.caltevan.cide.views.MessageKind;

public interface EditorHost {
    MessageKind addMessage(int line, int column, String message);

    void clearSpans(Class type);

    void addRange(int[] range, MessageKind kind);

    boolean hasErrors();

    void postInvalidate();
}
