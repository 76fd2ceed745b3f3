// Stand-in for the text-editor library, written from its callers (TapGestureListener, EditorGestureListener); not the published library.
package com.myopicmobile.mywarrior.android;

/**
 * What an editor view offers {@link GestureHandler} and {@link TouchGestureListener}. The view
 * is an android.view.View scrolled with scrollTo; its scroll runs from 0 to the maxima below.
 */
public interface TouchTarget {

    /**
     * The document offset of the character under (x, y), view coordinates as MotionEvent.getX()
     * and getY() give them (the view adds its own scroll), or -1 for none.
     */
    int getOffsetAt(float x, float y);

    /** Puts the caret at offset and shows it. */
    void moveCaret(int offset);

    /** Largest horizontal scroll, 0 when the text fits. */
    int getMaxScrollX();

    /** Largest vertical scroll, 0 when the text fits. */
    int getMaxScrollY();
}
