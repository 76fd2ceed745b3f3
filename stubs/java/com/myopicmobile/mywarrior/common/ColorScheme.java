// Stand-in for the text-editor library, written from its callers (MutableColorScheme, ColorSchemeData, EditorBuffer); not the published library.
package com.myopicmobile.mywarrior.common;

import java.util.HashMap;

/**
 * The colours (ARGB ints) an editor view draws with, one per {@link Colorable}. This base is a
 * light scheme; subclasses change the map {@link #colors}.
 */
public class ColorScheme {

    public enum Colorable {
        FOREGROUND, BACKGROUND, SELECTION_FOREGROUND, SELECTION_BACKGROUND,
        COMMENT, KEYWORD, LITERAL, SECONDARY, NUMBER, WORD_START, INCLUDE_FILE
    }

    /** The colours; every Colorable has an entry. */
    protected HashMap<Colorable, Integer> colors = new HashMap<Colorable, Integer>();

    public ColorScheme() {
        colors.put(Colorable.FOREGROUND, 0xFF202020);
        colors.put(Colorable.BACKGROUND, 0xFFFFFFFF);
        colors.put(Colorable.SELECTION_FOREGROUND, 0xFFFFFFFF);
        colors.put(Colorable.SELECTION_BACKGROUND, 0xFF3367D6);
        colors.put(Colorable.COMMENT, 0xFF3F7F5F);
        colors.put(Colorable.KEYWORD, 0xFF7F0055);
        colors.put(Colorable.LITERAL, 0xFF2A00FF);
        colors.put(Colorable.SECONDARY, 0xFF9C5D27);
        colors.put(Colorable.NUMBER, 0xFF098658);
        colors.put(Colorable.WORD_START, 0xFF795E26);
        colors.put(Colorable.INCLUDE_FILE, 0xFFA31515);
    }

    /** The colour of c; one that has none gets the foreground. */
    public int getColor(Colorable c) {
        Integer color = colors.get(c);
        return color != null ? color : colors.get(Colorable.FOREGROUND);
    }

    /** Whether the foreground is brighter than the background (sum of its red, green and blue). */
    public boolean isDark() {
        return brightness(getColor(Colorable.FOREGROUND)) > brightness(getColor(Colorable.BACKGROUND));
    }

    private static int brightness(int color) {
        return (color >> 16 & 0xFF) + (color >> 8 & 0xFF) + (color & 0xFF);
    }
}
