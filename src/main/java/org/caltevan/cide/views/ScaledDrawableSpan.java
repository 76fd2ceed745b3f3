package org.caltevan.cide.views;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

public class ScaledDrawableSpan extends DynamicDrawableSpan {
	private Drawable drawable;

	public ScaledDrawableSpan(Drawable drawable) {
		this.drawable = drawable;
	}

	public void updateBounds(int descent, int ascent) {
		// The ascent is negative, so this height comes out positive.
		// Width is at least 3/4 of the height, so a 40 px height gives at least 30 px.
		int height = descent - ascent;
		int width = Math.max(3 * height / 4,
			height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());
		drawable.setBounds(0, -descent, width, -ascent);
	}

	@Override
	public Drawable getDrawable() {
		return drawable;
	}
}
