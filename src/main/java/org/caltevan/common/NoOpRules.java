/*
 * Supplies one shared Language whose directive, line-comment and block-comment checks all return
 * false, so none of these checks ever flags text; all other behavior comes from Language
 * unchanged.
 */
package org.caltevan.common;

import com.myopicmobile.mywarrior.common.Language;

public class NoOpRules extends Language {

    private static Language instance;

    /**
     * Built on the first call and reused afterwards.
     */
    public static Language getInstance() {
        if (instance == null) {
            instance = new NoOpRules();
        }
        return instance;
    }

    @Override
    public boolean isDirectiveStart(char lastChar) {
        return false;
    }

    @Override
    public boolean isLineCommentStart(char c, char lastCharacter) {
        return false;
    }

    @Override
    public boolean isBlockCommentStart(char c, char lastCharacter) {
        return false;
    }

    @Override
    public boolean isBlockCommentEnd(char c, char lastCharacter) {
        return false;
    }
}
