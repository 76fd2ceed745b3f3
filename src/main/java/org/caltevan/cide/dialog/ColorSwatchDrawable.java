/*
 * A ColorDrawable that, once tied to a color preference and an activity, pushes each new color
 * into the editor's mutable color scheme as it is picked, and later writes the chosen color into
 * the preference's shared preferences. persist saves only after setColor has changed the scheme.
 */
package org.caltevan.cide.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.view.View;

import com.myopicmobile.mywarrior.common.ColorScheme;

import org.c.ide.R;
import org.caltevan.ColorPreference;
import org.caltevan.common.MutableColorScheme;
import org.caltevan.edit.FreeView;

public class ColorSwatchDrawable extends ColorDrawable {

	private final Preference preference;
	private final View targetView;
	/**
	 * Becomes false only once setColor has reached a MutableColorScheme, so persist saves nothing
	 * before then.
	 */
	private boolean unchanged = true;
	private Activity activity;

	ColorSwatchDrawable(Activity activity) {
		super(0x7f7f7f7f);
		this.activity = activity;
		preference = null;
		targetView = null;
	}

	ColorSwatchDrawable(Activity activity, ColorDrawable copyFrom) {
		super(copyFrom.getColor());
		this.activity = activity;
		preference = null;
		targetView = null;
	}


	/**
	 * Copies the color and the activity from copyFrom, so setColor on the copy can still reach the
	 * editor.
	 */
	public ColorSwatchDrawable(ColorPreference preference, View targetView, ColorSwatchDrawable copyFrom) {
		super(copyFrom.getColor());
		this.preference = preference;
		this.targetView = targetView;
		this.activity = copyFrom.activity;

	}

	void persist() {
		if (null == preference)
			return;
		if (null == targetView)
			return;
		if (unchanged)
			return;
		preference.getSharedPreferences().edit().putInt(
				preference.getKey(),
				getColor()).apply();
		// Keeps the flag as it was but goes through the setter, which in the platform Preference
		// reports a change so the preference's views refresh.
		preference.setShouldDisableView(preference.getShouldDisableView());
	}

	@Override
	public void setColor(int color) {
		super.setColor(color);
		if (null == activity)
			return;


		if (null == preference)
			return;
		final View editView = activity.findViewById(R.id.edit2);
		if (editView instanceof FreeView) {
			FreeView edit = (FreeView) editView;
			ColorScheme scheme = edit.getColorScheme();
			if (scheme instanceof MutableColorScheme) {
				if (((MutableColorScheme) scheme).setColorByKey(preference.getKey(), color)) {
					edit.setColorScheme(scheme);
				}
				editView.postInvalidate();
				unchanged = false;
			}
		}
	}

}
