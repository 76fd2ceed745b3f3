// Stand-in for the text-editor library, written from its callers (ClangCompletion); not the published library.
package com.myopicmobile.mywarrior.common;

/**
 * The language of the text being edited, used by {@link Lexer#tokenize(Document)}. C until set.
 */
public class LanguageProvider {

    private static Language language = CLanguage.getInstance();

    private LanguageProvider() {
    }

    public static Language getLanguage() {
        return language;
    }

    /** Sets the language; null means C. */
    public static void setLanguage(Language lang) {
        language = lang != null ? lang : CLanguage.getInstance();
    }
}
