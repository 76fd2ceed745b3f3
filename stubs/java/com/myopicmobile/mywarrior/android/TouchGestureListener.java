// Stand-in for the text-editor library, written from its callers (EditorGestureListener); not the published library.
package com.myopicmobile.mywarrior.android;

import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

/**
 * Taps, scrolls and flings on an editor view. A tap works as in {@link GestureHandler}, with
 * the soft keyboard shown only when {@link #editable}; a scroll moves the view's scroll within
 * 0 .. getMaxScrollX/Y(); a fling keeps scrolling, slowing down, until a down event stops it.
 */
public class TouchGestureListener extends GestureHandler {

    /** Whether a tap shows the soft keyboard (taps move the caret either way). */
    protected boolean editable = true;

    private final OverScroller scroller;
    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                view.scrollTo(scroller.getCurrX(), scroller.getCurrY());
                if (!scroller.isFinished()) {
                    view.postOnAnimation(this);
                }
            }
        }
    };

    public <T extends View & TouchTarget> TouchGestureListener(T view) {
        super(view);
        scroller = new OverScroller(view.getContext());
    }

    /** Stops a running fling. */
    @Override
    public boolean onDown(MotionEvent e) {
        scroller.forceFinished(true);
        view.removeCallbacks(flingStep);
        return true;
    }

    /** Scrolls by (distX, distY), as GestureDetector reports them, kept in bounds. */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {
        TouchTarget target = getTarget();
        int x = clamp(view.getScrollX() + Math.round(distX), target.getMaxScrollX());
        int y = clamp(view.getScrollY() + Math.round(distY), target.getMaxScrollY());
        view.scrollTo(x, y);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velX, float velY) {
        TouchTarget target = getTarget();
        scroller.forceFinished(true);
        scroller.fling(view.getScrollX(), view.getScrollY(), -Math.round(velX),
                -Math.round(velY), 0, target.getMaxScrollX(), 0, target.getMaxScrollY());
        view.removeCallbacks(flingStep);
        view.postOnAnimation(flingStep);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        showSoftInput = editable;
        return super.onSingleTapUp(e);
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }
}
