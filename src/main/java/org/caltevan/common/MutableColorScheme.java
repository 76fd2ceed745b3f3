/*
 * Provides a ColorScheme whose color map can be filled from another scheme, a JSON string or
 * SharedPreferences, changed by string key, and written back to preferences or JSON. The
 * preference constructor, saveToPreferences and setColorByKey use the same key strings, such as
 * "foreground" and "word_start", so a scheme saved and reloaded keeps its nine main colors. The
 * editable flag is only stored and reported; nothing here checks it before changing colors.
 */
package org.caltevan.common;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.myopicmobile.mywarrior.common.ColorScheme;

import java.util.Map;

public class MutableColorScheme extends ColorScheme {

    private boolean editable = true;

    /**
     * Copies nine named colors from the given scheme; any other entries in colors stay as the base
     * class constructor left them.
     */
    public MutableColorScheme(ColorScheme colorScheme, boolean editable) {
        this.editable = editable;
        colors.put(ColorScheme.Colorable.FOREGROUND,  colorScheme.getColor(ColorScheme.Colorable.FOREGROUND));
        colors.put(ColorScheme.Colorable.BACKGROUND,  colorScheme.getColor(ColorScheme.Colorable.BACKGROUND));
        colors.put(ColorScheme.Colorable.COMMENT, colorScheme.getColor(ColorScheme.Colorable.COMMENT));
        colors.put(ColorScheme.Colorable.KEYWORD, colorScheme.getColor(ColorScheme.Colorable.KEYWORD));
        colors.put(ColorScheme.Colorable.LITERAL, colorScheme.getColor(ColorScheme.Colorable.LITERAL));
        colors.put(ColorScheme.Colorable.SECONDARY, colorScheme.getColor(ColorScheme.Colorable.SECONDARY));
        colors.put(ColorScheme.Colorable.NUMBER, colorScheme.getColor(ColorScheme.Colorable.NUMBER));
        colors.put(ColorScheme.Colorable.WORD_START, colorScheme.getColor(ColorScheme.Colorable.WORD_START));
        colors.put(ColorScheme.Colorable.INCLUDE_FILE, colorScheme.getColor(ColorScheme.Colorable.INCLUDE_FILE));
    }

    /**
     * The editable flag takes the value of isDefault. Input that Gson parses to null, such as an
     * empty string, or JSON without a colors field leaves colors unchanged; otherwise each parsed
     * entry overwrites the matching entry.
     */
    public MutableColorScheme(String json, boolean isDefault) {
        editable = isDefault;
        Gson gson = new Gson();
        ColorSchemeData data = gson.fromJson(json, ColorSchemeData.class);
        if (data == null || data.colors == null)
            return;

        for (Map.Entry<ColorScheme.Colorable, Integer> entry: data.colors.entrySet())
        {
            colors.put(entry.getKey(), entry.getValue());
        }

    }

    /**
     * Each of the nine colors is read with its current value as the default and stored only when
     * the saved value differs, so missing keys keep the base colors. Each colors.get result is
     * unboxed to int, so these colorables must already be in colors or a NullPointerException
     * follows.
     */
    public MutableColorScheme(SharedPreferences prefs, boolean editable) {
        this.editable = editable;
        int tmp = colors.get(ColorScheme.Colorable.FOREGROUND);

        int fg = prefs.getInt("foreground", tmp);
        if (fg != tmp)
            colors.put(ColorScheme.Colorable.FOREGROUND,  fg);

        tmp = colors.get(ColorScheme.Colorable.BACKGROUND);
        int bg = prefs.getInt("background", tmp);
        if (bg != tmp)
            colors.put(ColorScheme.Colorable.BACKGROUND,  bg);

        tmp = colors.get(ColorScheme.Colorable.COMMENT);
        int cm = prefs.getInt("comment", tmp);
        if (cm != tmp)
            colors.put(ColorScheme.Colorable.COMMENT,  cm);

        tmp = colors.get(ColorScheme.Colorable.KEYWORD);
        int kw = prefs.getInt("keyword", tmp);
        if (kw != tmp)
            colors.put(ColorScheme.Colorable.KEYWORD,  kw);

        tmp = colors.get(ColorScheme.Colorable.LITERAL);
        int lt = prefs.getInt("literal", tmp);
        if (lt != tmp)
            colors.put(ColorScheme.Colorable.LITERAL,  lt);

        tmp = colors.get(ColorScheme.Colorable.SECONDARY);
        int fl = prefs.getInt("secondary", tmp);
        if (fl != tmp)
            colors.put(ColorScheme.Colorable.SECONDARY,  fl);
        tmp = colors.get(ColorScheme.Colorable.NUMBER);
        int n = prefs.getInt("number", tmp);
        if (n != tmp)
            colors.put(ColorScheme.Colorable.NUMBER,  n);


        tmp = colors.get(ColorScheme.Colorable.WORD_START);
        int ws = prefs.getInt("word_start", tmp);
        if (ws != tmp)
            colors.put(ColorScheme.Colorable.WORD_START, ws);

        tmp = colors.get(ColorScheme.Colorable.INCLUDE_FILE);
        int f = prefs.getInt("include_file", tmp);
        if (f != tmp)
            colors.put(ColorScheme.Colorable.INCLUDE_FILE, f);
    }

    /**
     * Writes the same nine keys the preference constructor reads; selection colors are not saved.
     * apply() updates the preferences in memory at once and writes them to storage in the
     * background.
     */
    public static void saveToPreferences(ColorScheme scheme, SharedPreferences prefs) {
        prefs.edit()
                .putInt("foreground", scheme.getColor(ColorScheme.Colorable.FOREGROUND))
                .putInt("background", scheme.getColor(ColorScheme.Colorable.BACKGROUND))
                .putInt("comment", scheme.getColor(ColorScheme.Colorable.COMMENT))
                .putInt("keyword", scheme.getColor(ColorScheme.Colorable.KEYWORD))
                .putInt("literal", scheme.getColor(ColorScheme.Colorable.LITERAL))
                .putInt("secondary",scheme.getColor(Colorable.SECONDARY))
                .putInt("number", scheme.getColor(ColorScheme.Colorable.NUMBER))
                .putInt("word_start", scheme.getColor(Colorable.WORD_START))
                .putInt("include_file", scheme.getColor(ColorScheme.Colorable.INCLUDE_FILE))
                .apply();
    }

    @Override
    public boolean isDark() {
        int fgColor = colors.get(ColorScheme
                .Colorable.FOREGROUND);
        int bgColor = colors.get(ColorScheme
                .Colorable.BACKGROUND);
        // Sums the red, green and blue bytes (bits 16 to 23, 8 to 15 and 0 to 7), ignoring alpha;
        // white text 0xFFFFFFFF on black 0xFF000000 gives 765 against 0, so the scheme counts as
        // dark.
        int fg = (255 & (fgColor >> 16)) + (255 & (fgColor >> 8)) + (255 & fgColor);
        int bg = (255 & (bgColor >> 16)) + (255 & (bgColor >> 8)) + (255 & bgColor);
        return fg > bg;
    }

    /**
     * Stores the color for any of the eleven listed keys and ignores other keys; only foreground
     * and background return true, while every other key, known or not, returns false.
     */
    public boolean setColorByKey(String key, int color)
    {
        switch(key){
            case "foreground":
                colors.put(Colorable.FOREGROUND, color);
                return true;
            case "background":
                colors.put(Colorable.BACKGROUND, color);
                return true;
            case "selection_foreground":
                colors.put(Colorable.SELECTION_FOREGROUND, color);
                break;
            case "selection_background":
                colors.put(Colorable.SELECTION_BACKGROUND, color);
                break;
            case "comment":
                colors.put(Colorable.COMMENT, color);
                break;
            case "keyword":
                colors.put(Colorable.KEYWORD, color);
                break;
            case "literal":
                colors.put(Colorable.LITERAL, color);
                break;
            case "secondary":
                colors.put(Colorable.SECONDARY, color);
                break;
            case "number":
                colors.put(Colorable.NUMBER, color);
                break;
            case "word_start":
                colors.put(Colorable.WORD_START, color);
                break;
            case "include_file":
                colors.put(Colorable.INCLUDE_FILE, color);
                break;
        }
        return false;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Serialises the live color map through ColorSchemeData, the same shape the JSON constructor
     * reads back.
     */
    public String toJson(){
        ColorSchemeData data = new ColorSchemeData(colors);
        Gson gson = new Gson();

        return gson.toJson(data);
    }
}
