/*
 * Wraps a map from colorable element to color value so Gson can write it to and read it from JSON.
 */
package org.caltevan.common;

import android.support.annotation.Keep;

import com.myopicmobile.mywarrior.common.ColorScheme;

import java.util.HashMap;

class ColorSchemeData {
    @Keep
    HashMap<ColorScheme.Colorable, Integer> colors;
    ColorSchemeData(HashMap<ColorScheme.Colorable, Integer> colors){
        this.colors = colors;
    }
}
