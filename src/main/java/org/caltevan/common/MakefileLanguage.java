package org.caltevan.common;

import com.myopicmobile.mywarrior.common.i;

/**
 * Rules for preprocessor lines: directive words after '#', with + : = as separators.
 */
public class MakefileLanguage extends i {

    private final char[] SEPARATORS = { '+', ':', '=' };

    private static final String[] DIRECTIVES = {
            "ifdef", "ifeq", "ifndef", "else", "endif", "include",
    };

    private static i instance = null;

    // State
    private int state = 0;

    private MakefileLanguage() {
        super.a(SEPARATORS);
        super.a(DIRECTIVES);
    }

    public static i getInstance() {
        if (instance == null) {
            instance = new MakefileLanguage();
        }
        return instance;
    }

    @Override
    public boolean b(char c, char lastCharacter) {
        return false;
    }

    @Override
    public boolean a(char c, char lastCharacter) {
        if (c == '\n' || c == '\0') {
            state = 0;
        }

        if (state == 0 && d(lastCharacter)) {
            state = 1;
        }

        return false;
    }

    @Override
    public boolean b(char lastCharacter) {
        return lastCharacter == '#';
    }

    @Override
    public boolean c(char c) {
        boolean isFirst = state == 0;
        state = 1;
        return isFirst;
    }

    @Override
    public boolean c(char c, char lastCharacter) {
        return false;
    }

    @Override
    public boolean a(char c) {
        return false;
    }
}
