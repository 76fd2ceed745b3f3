// Stand-in for the text-editor library, written from its callers (EditorBuffer); not the published library.
package com.myopicmobile.mywarrior.common;

/**
 * Two ints that never change. In a document's span list the first is the offset where a token
 * starts and the second its type, one of the {@link Lexer} constants.
 */
public class Pair {

    private final int first, second;

    public Pair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && ((Pair) o).first == first && ((Pair) o).second == second;
    }

    @Override
    public int hashCode() {
        return first * 31 + second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
