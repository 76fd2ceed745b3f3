// Stand-in for the text-editor library, written from its callers (SwiftTokenizer, GlslKeywords, NoOpRules, MakefileLanguage, ClangCompletion); not the published library.
package com.myopicmobile.mywarrior.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What the {@link Lexer} asks a language: its keywords and the hooks below. The defaults are
 * C-like: // and slash-star comments, '#' directives, '"' and '\'' quotes, '\\' escapes; there
 * are no keywords until a subclass sets them.
 * <p>
 * The character hooks, as the lexer calls them outside strings and comments, c being the
 * character looked at and last the one before it: '\n' at the start of the text and '\0' just
 * after a word, number, string, comment or directive, so that a token's last character never
 * pairs with the next one:
 * <ul>
 * <li>isLineCommentStart(c, last): is called for every character that does not lie inside a
 * word or a number, newlines included, before any other hook for that character; true when last
 * and c start a line comment.</li>
 * <li>isBlockCommentStart(c, last): true when last and c start a block comment.</li>
 * <li>isBlockCommentEnd(c, last): inside a block comment, true when last and c end it (the
 * comment's opening characters are never taken as last).</li>
 * <li>isLineCommentChar(c): true when c alone starts a line comment.</li>
 * <li>isDirectiveStart(c): true when c, as the first non-blank character of a line, starts a
 * directive.</li>
 * <li>isNameStart(c): is called at the start of every word that is not a keyword; true when the
 * word is a name to show in the WORD_START colour.</li>
 * <li>isOperator(c): whether c is one of the operators set with setOperators; for the hooks' own
 * use.</li>
 * </ul>
 * Strings: isStringQuote(c) is asked for each character outside strings and comments; true opens
 * a string closed by the same character. Inside it, isEscapeStart(quote, c) is asked for each
 * character; when true, isEscapedChar(next) tells whether the next character belongs to the
 * escape (and cannot close the string). At the closing quote onStringEnd() is called: true ends
 * the string, false keeps it open. A newline that is not escaped ends an open string; onStringEnd()
 * is called then too.
 */
public class Language {

    private final Set<String> keywords = new HashSet<String>();
    private char[] operators = "+-*/%=<>!&|^~?:;,.()[]{}".toCharArray();

    /** Replaces the keywords. */
    public void setKeywords(String[] words) {
        keywords.clear();
        Collections.addAll(keywords, words);
    }

    /** Replaces the operator characters. */
    public void setOperators(char[] ops) {
        operators = ops.clone();
    }

    public boolean isKeyword(String word) {
        return keywords.contains(word);
    }

    /** Adds this language's keywords to the given set. */
    public void addKeywords(Set<String> target) {
        target.addAll(keywords);
    }

    /** Whether c is an operator character. */
    public boolean isOperator(char c) {
        for (char op : operators) {
            if (op == c) {
                return true;
            }
        }
        return false;
    }

    // ----- two-character hooks

    /** Line comment start: "//". */
    public boolean isLineCommentStart(char c, char last) {
        return last == '/' && c == '/';
    }

    /** Block comment start: slash star. */
    public boolean isBlockCommentStart(char c, char last) {
        return last == '/' && c == '*';
    }

    /** Block comment end: star slash. */
    public boolean isBlockCommentEnd(char c, char last) {
        return last == '*' && c == '/';
    }

    // ----- one-character hooks

    /** Directive start: '#'. */
    public boolean isDirectiveStart(char c) {
        return c == '#';
    }

    /** One-character line comment start: none. */
    public boolean isLineCommentChar(char c) {
        return false;
    }

    /** Word shown as a name: none. */
    public boolean isNameStart(char c) {
        return false;
    }

    // ----- strings

    public boolean isStringQuote(char c) {
        return c == '"' || c == '\'';
    }

    public boolean isEscapeStart(char quoteChar, char escapeChar) {
        return escapeChar == '\\';
    }

    /** Any character, a newline too (a continued line), belongs to the escape. */
    public boolean isEscapedChar(char c) {
        return true;
    }

    public boolean onStringEnd() {
        return true;
    }
}
