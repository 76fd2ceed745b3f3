/*
 * Supplies lexer rules for makefile-like lines through one shared instance: '+', ':' and '=' are
 * operators, the six directive words are keywords, and block comments and directives never start.
 * One state field links the callbacks: it is 0 at a line's start and 1 once a separator or a name
 * has passed, so only a line's first name is reported as a name start.
 */
package org.caltevan.common;

import com.myopicmobile.mywarrior.common.Language;

/**
 * Rules for preprocessor lines: directive words after '#', with + : = as separators.
 */
public class MakefileLanguage extends Language {

    private final char[] SEPARATORS = { '+', ':', '=' };

    private static final String[] DIRECTIVES = {
            "ifdef", "ifeq", "ifndef", "else", "endif", "include",
    };

    /**
     * Created on the first getInstance call; every caller shares it and its state.
     */
    private static Language instance = null;

    // State
    private int state = 0;

    private MakefileLanguage() {
        super.setOperators(SEPARATORS);
        super.setKeywords(DIRECTIVES);
    }

    public static Language getInstance() {
        if (instance == null) {
            instance = new MakefileLanguage();
        }
        return instance;
    }

    @Override
    public boolean isBlockCommentStart(char c, char lastCharacter) {
        return false;
    }

    @Override
    public boolean isLineCommentStart(char c, char lastCharacter) {
        // A newline or '\0' ends the line, so the next name is again its first.
        if (c == '\n' || c == '\0') {
            state = 0;
        }

        // A leading separator, as in "= x", keeps any later name on the line from counting as
        // first.
        if (state == 0 && isOperator(lastCharacter)) {
            state = 1;
        }

        return false;
    }

    @Override
    public boolean isLineCommentChar(char lastCharacter) {
        return lastCharacter == '#';
    }

    @Override
    public boolean isNameStart(char c) {
        // For "CC = gcc", "CC" finds state 0 and gets true; "gcc" then finds 1 and gets false.
        boolean isFirst = state == 0;
        state = 1;
        return isFirst;
    }

    @Override
    public boolean isBlockCommentEnd(char c, char lastCharacter) {
        return false;
    }

    @Override
    public boolean isDirectiveStart(char c) {
        return false;
    }
}
