// Stand-in for the text-editor library, written from its callers (TapGestureListener); not the published library.
package com.myopicmobile.mywarrior.android;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Taps on an editor view: a tap moves the caret to the character under it and, when
 * {@link #showSoftInput} is set, focuses the view and shows the soft keyboard.
 */
public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

    /** The editor view. */
    protected final View view;
    /** Whether a tap shows the soft keyboard. */
    protected boolean showSoftInput = true;

    private final TouchTarget target;

    public <T extends View & TouchTarget> GestureHandler(T view) {
        this.view = view;
        this.target = view;
    }

    /** Takes every gesture, so that the detector reports what follows the down event. */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int offset = target.getOffsetAt(e.getX(), e.getY());
        if (offset >= 0) {
            target.moveCaret(offset);
        }
        if (showSoftInput) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, 0);
            }
        }
        return true;
    }

    protected TouchTarget getTarget() {
        return target;
    }
}
