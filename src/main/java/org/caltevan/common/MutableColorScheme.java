package org.caltevan.common;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.myopicmobile.mywarrior.common.ColorScheme;

import java.util.Map;

/**
 * A ColorScheme whose colors can be changed, loaded and saved.
 */
public class MutableColorScheme extends ColorScheme {

    private boolean editable = true;

    public MutableColorScheme(ColorScheme colorScheme, boolean editable) {
        this.editable = editable;
        // Copies only these nine entries; the others keep this class's defaults.
        a.put(ColorScheme.Colorable.FOREGROUND,  colorScheme.a(ColorScheme.Colorable.FOREGROUND));
        a.put(ColorScheme.Colorable.BACKGROUND,  colorScheme.a(ColorScheme.Colorable.BACKGROUND));
        a.put(ColorScheme.Colorable.COMMENT, colorScheme.a(ColorScheme.Colorable.COMMENT));
        a.put(ColorScheme.Colorable.KEYWORD, colorScheme.a(ColorScheme.Colorable.KEYWORD));
        a.put(ColorScheme.Colorable.LITERAL, colorScheme.a(ColorScheme.Colorable.LITERAL));
        a.put(ColorScheme.Colorable.SECONDARY, colorScheme.a(ColorScheme.Colorable.SECONDARY));
        a.put(ColorScheme.Colorable.NUMBER, colorScheme.a(ColorScheme.Colorable.NUMBER));
        a.put(ColorScheme.Colorable.WORD_START, colorScheme.a(ColorScheme.Colorable.WORD_START));
        a.put(ColorScheme.Colorable.INCLUDE_FILE, colorScheme.a(ColorScheme.Colorable.INCLUDE_FILE));
    }

    /**
     * Despite its name, isDefault becomes the editable flag. Null or colorless JSON leaves the
     * default colors.
     */
    public MutableColorScheme(String json, boolean isDefault) {
        editable = isDefault;
        Gson gson = new Gson();
        ColorSchemeData data = gson.fromJson(json, ColorSchemeData.class);
        if (data == null || data.colors == null)
            return;

        for (Map.Entry<ColorScheme.Colorable, Integer> entry: data.colors.entrySet())
        {
            a.put(entry.getKey(), entry.getValue());
        }

    }

    public MutableColorScheme(SharedPreferences prefs, boolean editable) {
        this.editable = editable;
        // Each preference overrides a color only when present and different from the current
        // value.
        int tmp = a.get(ColorScheme.Colorable.FOREGROUND);

        int fg = prefs.getInt("foreground", tmp);
        if (fg != tmp)
            a.put(ColorScheme.Colorable.FOREGROUND,  fg);

        tmp = a.get(ColorScheme.Colorable.BACKGROUND);
        int bg = prefs.getInt("background", tmp);
        if (bg != tmp)
            a.put(ColorScheme.Colorable.BACKGROUND,  bg);

        tmp = a.get(ColorScheme.Colorable.COMMENT);
        int cm = prefs.getInt("comment", tmp);
        if (cm != tmp)
            a.put(ColorScheme.Colorable.COMMENT,  cm);

        tmp = a.get(ColorScheme.Colorable.KEYWORD);
        int kw = prefs.getInt("keyword", tmp);
        if (kw != tmp)
            a.put(ColorScheme.Colorable.KEYWORD,  kw);

        tmp = a.get(ColorScheme.Colorable.LITERAL);
        int lt = prefs.getInt("literal", tmp);
        if (lt != tmp)
            a.put(ColorScheme.Colorable.LITERAL,  lt);

        tmp = a.get(ColorScheme.Colorable.SECONDARY);
        int fl = prefs.getInt("secondary", tmp);
        if (fl != tmp)
            a.put(ColorScheme.Colorable.SECONDARY,  fl);
        tmp = a.get(ColorScheme.Colorable.NUMBER);
        int n = prefs.getInt("number", tmp);
        if (n != tmp)
            a.put(ColorScheme.Colorable.NUMBER,  n);


        tmp = a.get(ColorScheme.Colorable.WORD_START);
        int ws = prefs.getInt("word_start", tmp);
        if (ws != tmp)
            a.put(ColorScheme.Colorable.WORD_START, ws);

        tmp = a.get(ColorScheme.Colorable.INCLUDE_FILE);
        int f = prefs.getInt("include_file", tmp);
        if (f != tmp)
            a.put(ColorScheme.Colorable.INCLUDE_FILE, f);
    }

    /**
     * Keys must match those read by the SharedPreferences constructor.
     */
    public static void saveToPreferences(ColorScheme scheme, SharedPreferences prefs) {
        prefs.edit()
                .putInt("foreground", scheme.a(ColorScheme.Colorable.FOREGROUND))
                .putInt("background", scheme.a(ColorScheme.Colorable.BACKGROUND))
                .putInt("comment", scheme.a(ColorScheme.Colorable.COMMENT))
                .putInt("keyword", scheme.a(ColorScheme.Colorable.KEYWORD))
                .putInt("literal", scheme.a(ColorScheme.Colorable.LITERAL))
                .putInt("secondary",scheme.a(Colorable.SECONDARY))
                .putInt("number", scheme.a(ColorScheme.Colorable.NUMBER))
                .putInt("word_start", scheme.a(Colorable.WORD_START))
                .putInt("include_file", scheme.a(ColorScheme.Colorable.INCLUDE_FILE))
                .apply();
    }

    @Override
    public boolean a() {
        int fgColor = a.get(ColorScheme
                .Colorable.FOREGROUND);
        int bgColor = a.get(ColorScheme
                .Colorable.BACKGROUND);
        int fg = (255 & (fgColor >> 16)) + (255 & (fgColor >> 8)) + (255 & fgColor);
        int bg = (255 & (bgColor >> 16)) + (255 & (bgColor >> 8)) + (255 & bgColor);
        return fg > bg;
    }

    /**
     * Only foreground and background return true; other known keys are set but return false, and
     * unknown keys do nothing.
     */
    public boolean setColorByKey(String key, int color)
    {
        switch(key){
            case "foreground":
                a.put(Colorable.FOREGROUND, color);
                return true;
            case "background":
                a.put(Colorable.BACKGROUND, color);
                return true;
            case "selection_foreground":
                a.put(Colorable.SELECTION_FOREGROUND, color);
                break;
            case "selection_background":
                a.put(Colorable.SELECTION_BACKGROUND, color);
                break;
            case "comment":
                a.put(Colorable.COMMENT, color);
                break;
            case "keyword":
                a.put(Colorable.KEYWORD, color);
                break;
            case "literal":
                a.put(Colorable.LITERAL, color);
                break;
            case "secondary":
                a.put(Colorable.SECONDARY, color);
                break;
            case "number":
                a.put(Colorable.NUMBER, color);
                break;
            case "word_start":
                a.put(Colorable.WORD_START, color);
                break;
            case "include_file":
                a.put(Colorable.INCLUDE_FILE, color);
                break;
        }
        return false;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Writes the map in the form the JSON constructor reads back.
     */
    public String toJson(){
        ColorSchemeData data = new ColorSchemeData(a);
        Gson gson = new Gson();

        return gson.toJson(data);
    }
}
