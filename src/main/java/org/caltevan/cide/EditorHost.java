package org.caltevan.cide;

import org.caltevan.cide.views.MessageKind;

/**
 * Services an editor needs from the component that hosts it.
 */
public interface EditorHost {
    MessageKind createView(int type, int start, String message);

    void launchActivity(Class theClass);

    void applyColors(int[] colors, MessageKind kind);

    boolean isReady();

    void postInvalidate();
}
