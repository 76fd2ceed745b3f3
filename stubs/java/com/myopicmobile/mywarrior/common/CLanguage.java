// Stand-in for the text-editor library, written from its callers (ClangCompletion); not the published library.
package com.myopicmobile.mywarrior.common;

/**
 * C: the C11 keywords and bool, true, false, NULL; the default C-like hooks of {@link Language}.
 */
public class CLanguage extends Language {

    static final String[] KEYWORDS = {
            "auto", "break", "case", "char", "const", "continue", "default", "do", "double",
            "else", "enum", "extern", "float", "for", "goto", "if", "inline", "int", "long",
            "register", "restrict", "return", "short", "signed", "sizeof", "static", "struct",
            "switch", "typedef", "union", "unsigned", "void", "volatile", "while",
            "_Alignas", "_Alignof", "_Atomic", "_Bool", "_Complex", "_Generic", "_Imaginary",
            "_Noreturn", "_Static_assert", "_Thread_local",
            "bool", "true", "false", "NULL"
    };

    private static CLanguage instance;

    public static CLanguage getInstance() {
        if (instance == null) {
            instance = new CLanguage();
        }
        return instance;
    }

    protected CLanguage() {
        setKeywords(KEYWORDS);
    }
}
