// Stand-in for the text-editor library, written from its callers (EditorBuffer and the languages); not the published library.
package com.myopicmobile.mywarrior.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a text into spans (start offset, token type) through a {@link Language}'s hooks; see
 * Language for when each hook is called. A span runs to the start of the next; neighbouring
 * spans never have the same type. Brackets and other operators are NORMAL, which is what
 * EditorBuffer's bracket matching scans.
 */
public class Lexer {

    public static final int NORMAL = 0;
    public static final int KEYWORD = 1;
    /** Line and block comments. */
    public static final int COMMENT = 2;
    /** Strings and character literals. */
    public static final int LITERAL = 3;
    public static final int NUMBER = 4;
    /** A directive: its start character and word, as "#include" or "# define". */
    public static final int SECONDARY = 5;
    /** A word the language's isNameStart hook marks as a name. */
    public static final int WORD_START = 6;
    /** The &lt;file&gt; or "file" after #include. */
    public static final int INCLUDE_FILE = 7;
    /** Not made by the lexer: EditorBuffer.setSpans marks a region the compiler skips with it. */
    public static final int SKIPPED = 30;

    private Lexer() {
    }

    /**
     * Lexes the whole document in the language of {@link LanguageProvider}, gives the spans to
     * doc.setSpans and returns them. Runs on the calling thread.
     */
    public static List<Pair> tokenize(Document doc) {
        List<Pair> spans = tokenize(doc.getChars(0, doc.getTextLength()),
                LanguageProvider.getLanguage());
        doc.setSpans(spans);
        return spans;
    }

    /** The spans of text in the given language; the first starts at 0. */
    public static List<Pair> tokenize(char[] text, Language lang) {
        List<Pair> spans = new ArrayList<Pair>();
        int n = text.length;
        char last = '\n';
        // only blanks since the start of the line
        boolean lineStart = true;
        int k = 0;
        while (k < n) {
            char c = text[k];
            // a pair of characters may start at the one before, unless that ended a token
            int from = k > 0 && last != '\0' ? k - 1 : k;
            int end;
            if (lang.isLineCommentStart(c, last)) {
                emit(spans, from, COMMENT);
                end = lineEnd(text, k);
            } else if (lang.isBlockCommentStart(c, last)) {
                emit(spans, from, COMMENT);
                end = blockCommentEnd(text, k + 1, lang);
            } else if (lang.isLineCommentChar(c)) {
                emit(spans, k, COMMENT);
                end = lineEnd(text, k);
            } else if (lineStart && lang.isDirectiveStart(c)) {
                end = directive(text, k, spans);
            } else if (lang.isStringQuote(c)) {
                emit(spans, k, LITERAL);
                end = stringEnd(text, k, lang);
            } else if (c >= '0' && c <= '9') {
                emit(spans, k, NUMBER);
                end = numberEnd(text, k);
            } else if (isWordStart(c)) {
                end = wordEnd(text, k);
                String word = new String(text, k, end - k);
                emit(spans, k, lang.isKeyword(word) ? KEYWORD : lang.isNameStart(c) ? WORD_START : NORMAL);
            } else {
                emit(spans, k, NORMAL);
                if (c == '\n') {
                    lineStart = true;
                } else if (c != ' ' && c != '\t') {
                    lineStart = false;
                }
                last = c;
                k++;
                continue;
            }
            // after a token
            lineStart = false;
            last = '\0';
            k = end;
        }
        if (spans.isEmpty()) {
            spans.add(new Pair(0, NORMAL));
        }
        return spans;
    }

    /** The colour a span type is drawn in. */
    public static ColorScheme.Colorable colorable(int type) {
        switch (type) {
            case KEYWORD:
                return ColorScheme.Colorable.KEYWORD;
            case COMMENT:
            case SKIPPED:
                return ColorScheme.Colorable.COMMENT;
            case LITERAL:
                return ColorScheme.Colorable.LITERAL;
            case NUMBER:
                return ColorScheme.Colorable.NUMBER;
            case SECONDARY:
                return ColorScheme.Colorable.SECONDARY;
            case WORD_START:
                return ColorScheme.Colorable.WORD_START;
            case INCLUDE_FILE:
                return ColorScheme.Colorable.INCLUDE_FILE;
            default:
                return ColorScheme.Colorable.FOREGROUND;
        }
    }

    /** Adds a span unless the last one has the same type; one starting at the same offset is replaced. */
    private static void emit(List<Pair> spans, int offset, int type) {
        int last = spans.size() - 1;
        if (last >= 0 && spans.get(last).getSecond() == type) {
            return;
        }
        if (last >= 0 && spans.get(last).getFirst() >= offset) {
            spans.remove(last--);
            if (last >= 0 && spans.get(last).getSecond() == type) {
                return;
            }
        }
        spans.add(new Pair(offset, type));
    }

    private static int lineEnd(char[] text, int k) {
        while (k < text.length && text[k] != '\n') {
            k++;
        }
        return k;
    }

    /** End of a block comment whose body starts at k: just after the closing pair, or the text end. */
    private static int blockCommentEnd(char[] text, int k, Language lang) {
        char last = '\0';
        for (; k < text.length; k++) {
            if (lang.isBlockCommentEnd(text[k], last)) {
                return k + 1;
            }
            last = text[k];
        }
        return k;
    }

    /** End of the string opened by the quote at k: after its closing quote, or at its line end. */
    private static int stringEnd(char[] text, int k, Language lang) {
        char quote = text[k];
        int j = k + 1;
        while (j < text.length) {
            char c = text[j];
            if (lang.isEscapeStart(quote, c)) {
                j += j + 1 < text.length && lang.isEscapedChar(text[j + 1]) ? 2 : 1;
            } else if (c == quote) {
                j++;
                if (lang.onStringEnd()) {
                    return j;
                }
            } else if (c == '\n') {
                break;
            } else {
                j++;
            }
        }
        lang.onStringEnd();
        return Math.min(j, text.length);
    }

    private static int numberEnd(char[] text, int k) {
        boolean hex = k + 1 < text.length && text[k] == '0' && (text[k + 1] | 0x20) == 'x';
        int j = k + 1;
        while (j < text.length) {
            char c = text[j];
            if (Character.isLetterOrDigit(c) || c == '.' || c == '_') {
                j++;
            } else if ((c == '+' || c == '-') && !hex && (text[j - 1] | 0x20) == 'e') {
                j++;
            } else {
                break;
            }
        }
        return j;
    }

    private static boolean isWordStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static int wordEnd(char[] text, int k) {
        int j = k + 1;
        while (j < text.length && (Character.isLetterOrDigit(text[j]) || text[j] == '_')) {
            j++;
        }
        return j;
    }

    /**
     * A directive at k: its start character, blanks and word are SECONDARY; after include or
     * import, the &lt;file&gt; or "file" is INCLUDE_FILE. Returns where lexing goes on.
     */
    private static int directive(char[] text, int k, List<Pair> spans) {
        emit(spans, k, SECONDARY);
        int j = skipBlanks(text, k + 1);
        int wordStart = j;
        if (j < text.length && isWordStart(text[j])) {
            j = wordEnd(text, j);
        }
        String word = new String(text, wordStart, j - wordStart);
        if (!word.startsWith("include") && !word.equals("import")) {
            return j;
        }
        int fileStart = skipBlanks(text, j);
        if (fileStart >= text.length || text[fileStart] != '<' && text[fileStart] != '"') {
            return j;
        }
        char close = text[fileStart] == '<' ? '>' : '"';
        int fileEnd = fileStart + 1;
        while (fileEnd < text.length && text[fileEnd] != close && text[fileEnd] != '\n') {
            fileEnd++;
        }
        if (fileEnd < text.length && text[fileEnd] == close) {
            fileEnd++;
        }
        if (fileStart > j) {
            emit(spans, j, NORMAL);
        }
        emit(spans, fileStart, INCLUDE_FILE);
        return fileEnd;
    }

    private static int skipBlanks(char[] text, int j) {
        while (j < text.length && (text[j] == ' ' || text[j] == '\t')) {
            j++;
        }
        return j;
    }
}
