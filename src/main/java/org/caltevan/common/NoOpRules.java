package org.caltevan.common;

import com.myopicmobile.mywarrior.common.i;

/**
 * Rule set whose hooks all return false.
 */
public class NoOpRules extends i {

    private static i instance;

    public static i getInstance() {
        if (instance == null) {
            instance = new NoOpRules();
        }
        return instance;
    }

    @Override
    public boolean a(char lastChar) {
        return false;
    }

    @Override
    public boolean a(char c, char lastCharacter) {
        return false;
    }

    @Override
    public boolean b(char c, char lastCharacter) {
        return false;
    }

    @Override
    public boolean c(char c, char lastCharacter) {
        return false;
    }
}
