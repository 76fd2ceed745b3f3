package org.caltevan.common;

import android.support.annotation.Keep;

import com.myopicmobile.mywarrior.common.ColorScheme;

import java.util.HashMap;

/**
 * Gson holder for a scheme's colors, keyed by Colorable.
 */
class ColorSchemeDate {
    @Keep
    HashMap<ColorScheme.Colorable, Integer> colors;
    ColorSchemeDate(HashMap<ColorScheme.Colorable, Integer> v){
        colors = v;
    }
}
