package org.caltevan.util;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;

import org.c.ide.R;

/**
 * Applies the theme that preference "theme" selects: "0" the default light theme, "1" and "2" a
 * theme the caller has just set.
 */
public class ThemeUtils {

	public static void applyDefaultTheme(Activity activity) {
		activity.setTheme(R.style.AppTheme);
		applySelectedTheme(activity);
	}

	/**
	 * Carries the theme's dark primary colour into the status bar.
	 */
	public static void applySelectedTheme(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return;
		TypedArray colors = activity.obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark});
		activity.getWindow().setStatusBarColor(colors.getColor(0, Color.BLACK));
		colors.recycle();
	}
}
