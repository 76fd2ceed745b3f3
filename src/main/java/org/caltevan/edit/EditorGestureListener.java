/*
 * Locks each touch gesture to one axis: the first scroll after a touch-down picks horizontal or
 * vertical by the larger distance, and later scrolls and flings zero the other axis. Taps also
 * copy the view's read-only state into editable before the base handling, then call afterTap.
 */
package org.caltevan.edit;

import android.view.MotionEvent;

import com.myopicmobile.mywarrior.android.TouchGestureListener;

class EditorGestureListener extends TouchGestureListener
{

	private boolean firstScroll = true;
	private boolean horizontal;

	EditorGestureListener(FreeView editor)
	{
		super(editor);
	}

	@Override
	public boolean onDown(MotionEvent motionEvent)
	{
		firstScroll = true;
		return super.onDown(motionEvent);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, final float velX, final float velY)
	{
		// Suppress motion perpendicular to the initially scrolled axis.
		return super.onFling(e1, e2, horizontal ? velX : 0, horizontal ? 0 : velY);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, final float distX, final float distY)
	{
		if (firstScroll)
		{
			// Ties go vertical, e.g. distX 5 and distY 5 give horizontal false.
			horizontal = Math.abs(distX) > Math.abs(distY);
			firstScroll = false;
		}
		return super.onScroll(e1, e2, horizontal ? distX : 0, horizontal ? 0 : distY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		if (view instanceof FreeView)
			editable = !((FreeView)view).isReadOnly();
		boolean result = super.onSingleTapUp(e);
		if (view instanceof FreeView)
			((FreeView)view).afterTap();
		return result;
	}
}
