/*
 * Turns touch gestures on a CodeEditView into editor actions. A down event decides whether the
 * touch grabs the caret or a selection handle, and the scroll events that follow then either move
 * the selection end under the finger or scroll the view. Callers pass every MotionEvent to
 * onTouch, which hands it to the GestureDetector built in the constructor with this object as its
 * listener. The handleDragging flag and the offsets recorded by isNearHandle carry state from
 * onDown to later onScroll calls. finishDrag clears that state on a fling, on an up event the
 * detector did not consume, or when a scroll ends in an up event.
 */
package org.caltevan.cide.views;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

public class EditorGestureListener extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Pixels added on every side of a caret rectangle when testing whether a touch is close enough
	 * to grab it.
	 */
	protected static int HIT_SLOP = 12;
	/**
	 * Width in pixels of the band along each content edge where a handle drag posts a caret move
	 * instead of placing the selection end directly.
	 */
	protected static int SCROLL_MARGIN = 10;
	protected CodeEditView editor;
	/**
	 * Set by onDown when a handle is grabbed and cleared by finishDrag or a long press; while it
	 * is set, scrolls go to extendSelection instead of scrollBy.
	 */
	protected boolean handleDragging;
	private GestureDetector detector;
	/**
	 * Shift from the touch to the middle of the last handle rectangle tested, added to later drag
	 * positions so the handle keeps its place relative to the finger; offsetX is always reset to
	 * 0.
	 */
	private int offsetX, offsetY;

	public EditorGestureListener(CodeEditView editor) {
		this.editor = editor;
		detector = new GestureDetector(editor.getContext(), this);
	}

	/**
	 * Moves the selection end during a handle drag, using padding-relative coordinates for the
	 * edge test.
	 */
	private void extendSelection(MotionEvent e) {
		int x = (int) e.getX() - editor.getPaddingLeft();
		int y = (int) e.getY() - editor.getPaddingTop();
		boolean caretMoving = false;
		// Only one edge is acted on per event: left is checked first, then right, top and bottom,
		// each posting a caret move with its own code.
		if (x < SCROLL_MARGIN) {
			caretMoving = editor.postCaretMove(2);
		} else if (x >= editor.getContentWidth() - SCROLL_MARGIN) {
			caretMoving = editor.postCaretMove(3);
		} else if (y < SCROLL_MARGIN) {
			caretMoving = editor.postCaretMove(0);
		} else if (y >= editor.getContentHeight() - SCROLL_MARGIN) {
			caretMoving = editor.postCaretMove(1);
		}
		if (!caretMoving) {
			// When no edge move was posted, pending moves are cancelled and the shifted touch is
			// mapped to a text offset; a negative offset leaves the selection alone.
			editor.cancelCallbacks();
			int position = editor.offsetAt(toContentX((int) e.getX() + this.offsetX), toContentY((int) e.getY() + this.offsetY));
			if (position >= 0) {
				editor.extendSelectionTo(position);
			}
		}
	}

	/**
	 * Scrolls by the gesture distance, clamped on both axes: with a limit of 500, a scroll of 480
	 * and dx of 50, the target 530 becomes 500.
	 */
	private void scrollBy(float dx, float dy) {
		int newScrollX = (int) dx + editor.getScrollX();
		int newScrollY = (int) dy + editor.getScrollY();
		// Taking the larger of the limit and the current scroll keeps a view already past the
		// limit where it is instead of snapping it back.
		int maxScrollX = Math.max(editor.getMaxScrollX(), editor.getScrollX());
		if (newScrollX > maxScrollX) {
			newScrollX = maxScrollX;
		} else if (newScrollX < 0) {
			// Scrolling into negative values is stopped at 0, or at the current position when it is
			// already negative.
			newScrollX = Math.max(newScrollX, Math.min(0, editor.getScrollX()));
		}
		int maxScrollY = Math.max(editor.getMaxScrollY(), editor.getScrollY());
		if (newScrollY > maxScrollY) {
			newScrollY = maxScrollY;
		} else if (newScrollY < 0) {
			newScrollY = Math.max(newScrollY, Math.min(0, editor.getScrollY()));
		}
		editor.scrollTo(newScrollX, newScrollY);
	}

	/**
	 * Converts a view x coordinate to content space by removing the left padding and adding the
	 * horizontal scroll; toContentY does the same vertically.
	 */
	protected final float toContentX(int x) {
		return (x - editor.getPaddingLeft()) + editor.getScrollX();
	}

	/**
	 * Hit test in content coordinates that also records the grab offsets, so each call overwrites
	 * them. With a rectangle from top 100 to bottom 140 and y 130, offsetY is 120 - 130 = -10,
	 * which pulls later drag points up to the handle's middle.
	 */
	public boolean isNearHandle(float x, int y, int selectionPoint) {
		Rect handleRect = editor.caretRectAt(selectionPoint);
		offsetX = 0;
		offsetY = ((handleRect.top + handleRect.bottom) >> 1) - y;
		return y >= (handleRect.top - HIT_SLOP)
				&& y < (HIT_SLOP + handleRect.bottom)
				&& x >= (handleRect.left - HIT_SLOP)
				&& x < (HIT_SLOP + handleRect.right);
	}

	/**
	 * Always returns true, so onTouch reports an unconsumed up event as handled.
	 */
	public boolean finishDrag(MotionEvent event) {
		editor.cancelCallbacks();
		handleDragging = false;
		return true;
	}

	protected final int toContentY(int y) {
		return (y - editor.getPaddingTop()) + editor.getScrollY();
	}

	public boolean onTouch(MotionEvent e) {
		boolean handled = detector.onTouchEvent(e);
		// An up event the detector did not consume still ends a handle drag.
		if (!handled && (e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			handled = finishDrag(e);
		}
		return handled;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		editor.selectWordAt(e);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		float x = toContentX((int) e.getX());
		int y = toContentY((int) e.getY());
		// The caret is tested first; with a selection, a hit on the start or end handle calls the
		// matching flip method and also starts a drag.
		handleDragging = isNearHandle(x, y, editor.getCaretPosition());
		// A down event during a fling only stops it, so the selection handles are not tested,
		// though a caret hit from above still stands.
		if (editor.isFlinging()) {
			editor.stopFling();
		} else if (editor.hasSelection()) {
			if (isNearHandle(x, y, editor.getSelectionStart())) {
				editor.flipSelectionForward();
				editor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				handleDragging = true;
			} else if (isNearHandle(x, y, editor.getSelectionEnd())) {
				editor.flipSelectionBackward();
				editor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				handleDragging = true;
			}
		}
		if (handleDragging) {
			editor.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		// Negated because the content scrolls opposite to the finger's motion; a fling that ends a
		// handle drag does not scroll.
		if (!handleDragging) {
			editor.fling((int) (-velocityX), (int) (-velocityY));
		}
		finishDrag(event2);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// A long press cancels any handle drag before selecting the word under the finger.
		handleDragging = false;
		editor.selectWordAt(e);
	}

	@Override
	public boolean onScroll(MotionEvent e0, MotionEvent e1, float distanceX, float distanceY) {
		if (handleDragging) {
			extendSelection(e1);
		} else {
			scrollBy(distanceX, distanceY);
		}
		// An up event that reaches onScroll ends the drag here as well.
		if ((e1.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			finishDrag(e1);
		}
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		editor.onTap(e);
		return true;
	}
}
