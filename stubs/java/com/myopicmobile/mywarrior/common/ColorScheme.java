// Stand-in for the text-editor library, written from its callers (MutableColorScheme, ColorSchemeData, EditorBuffer); not the published library.
package com.myopicmobile.mywarrior.common;

import java.util.HashMap;

/**
 * The colours (ARGB ints) an editor view draws with, one per {@link Colorable}. This base is a
 * light scheme; subclasses change the map {@link #a}.
 */
public class ColorScheme {

    public enum Colorable {
        FOREGROUND, BACKGROUND, SELECTION_FOREGROUND, SELECTION_BACKGROUND,
        COMMENT, KEYWORD, LITERAL, SECONDARY, NUMBER, WORD_START, INCLUDE_FILE
    }

    /** The colours; every Colorable has an entry. */
    protected HashMap<Colorable, Integer> a = new HashMap<Colorable, Integer>();

    public ColorScheme() {
        a.put(Colorable.FOREGROUND, 0xFF202020);
        a.put(Colorable.BACKGROUND, 0xFFFFFFFF);
        a.put(Colorable.SELECTION_FOREGROUND, 0xFFFFFFFF);
        a.put(Colorable.SELECTION_BACKGROUND, 0xFF3367D6);
        a.put(Colorable.COMMENT, 0xFF3F7F5F);
        a.put(Colorable.KEYWORD, 0xFF7F0055);
        a.put(Colorable.LITERAL, 0xFF2A00FF);
        a.put(Colorable.SECONDARY, 0xFF9C5D27);
        a.put(Colorable.NUMBER, 0xFF098658);
        a.put(Colorable.WORD_START, 0xFF795E26);
        a.put(Colorable.INCLUDE_FILE, 0xFFA31515);
    }

    /** The colour of c; one that has none gets the foreground. */
    public int a(Colorable c) {
        Integer color = a.get(c);
        return color != null ? color : a.get(Colorable.FOREGROUND);
    }

    /** Same as {@link #a(Colorable)}. */
    public int getColor(Colorable c) {
        return a(c);
    }

    /** Whether the foreground is brighter than the background (sum of its red, green and blue). */
    public boolean a() {
        return brightness(a(Colorable.FOREGROUND)) > brightness(a(Colorable.BACKGROUND));
    }

    /** Same as {@link #a()}. */
    public boolean isDark() {
        return a();
    }

    private static int brightness(int color) {
        return (color >> 16 & 0xFF) + (color >> 8 & 0xFF) + (color & 0xFF);
    }
}
