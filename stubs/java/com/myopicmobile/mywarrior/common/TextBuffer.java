// Stand-in for the text-editor library, written from its callers (EditorBuffer); not the published library.
package com.myopicmobile.mywarrior.common;

/**
 * The characters of a document in a gap buffer, with the start offset of every line.
 * <p>
 * The buffer always ends with one '\n' that is not part of the text (the end character): it
 * belongs to the last line, cannot be deleted and nothing can be inserted after it, so
 * getTextLength() is the text's length plus one. Lines are split after each '\n' of the text;
 * a text of n newlines has n + 1 lines.
 */
public class TextBuffer {

    private static final int MIN_GAP = 64;

    private char[] buf;
    private int gapStart, gapEnd;
    // start offset of each line, ascending; lineStarts[0] == 0
    private int[] lineStarts = new int[16];
    private int lineCount;

    public TextBuffer() {
        this("");
    }

    public TextBuffer(CharSequence text) {
        int n = text.length();
        buf = new char[n + 1 + MIN_GAP];
        for (int k = 0; k < n; k++) {
            buf[k] = text.charAt(k);
        }
        gapStart = n;
        gapEnd = buf.length - 1;
        buf[gapEnd] = '\n';
        lineCount = 1;
        lineStarts[0] = 0;
        for (int k = 0; k < n; k++) {
            if (buf[k] == '\n') {
                addLineStart(lineCount, k + 1);
            }
        }
    }

    /** Length of the text plus the end character. */
    public int getTextLength() {
        return buf.length - (gapEnd - gapStart);
    }

    public char charAt(int offset) {
        if (offset < 0 || offset >= getTextLength()) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + getTextLength());
        }
        return buf[offset < gapStart ? offset : offset + gapEnd - gapStart];
    }

    /** The count characters from start; the end character may be included. */
    public char[] getChars(int start, int count) {
        if (start < 0 || count < 0 || start + count > getTextLength()) {
            throw new IndexOutOfBoundsException("start " + start + ", count " + count
                    + ", length " + getTextLength());
        }
        char[] out = new char[count];
        int before = Math.max(0, Math.min(count, gapStart - start));
        System.arraycopy(buf, start, out, 0, before);
        System.arraycopy(buf, start + before + gapEnd - gapStart, out, before, count - before);
        return out;
    }

    /** Inserts text before offset, 0 <= offset <= getTextLength() - 1. */
    public void insert(char[] text, int offset) {
        if (offset < 0 || offset >= getTextLength()) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + getTextLength());
        }
        int n = text.length;
        if (gapEnd - gapStart < n) {
            grow(n);
        }
        moveGap(offset);
        System.arraycopy(text, 0, buf, gapStart, n);
        gapStart += n;
        // Line starts after offset move right; each inserted '\n' adds the line start after it.
        int line = findLineNumber(offset);
        for (int k = line + 1; k < lineCount; k++) {
            lineStarts[k] += n;
        }
        for (int k = 0; k < n; k++) {
            if (text[k] == '\n') {
                addLineStart(++line, offset + k + 1);
            }
        }
    }

    /**
     * Removes count characters at offset. The end character is never removed: a range reaching
     * it is shortened.
     */
    public void delete(int offset, int count) {
        int length = getTextLength() - 1;
        if (offset < 0 || offset > length || count < 0) {
            throw new IndexOutOfBoundsException("offset " + offset + ", count " + count
                    + ", length " + length);
        }
        count = Math.min(count, length - offset);
        if (count == 0) {
            return;
        }
        moveGap(offset);
        gapEnd += count;
        // Line starts inside (offset, offset + count] lose their '\n'; later ones move left.
        int line = findLineNumber(offset);
        int kept = line + 1;
        for (int k = line + 1; k < lineCount; k++) {
            if (lineStarts[k] > offset + count) {
                lineStarts[kept++] = lineStarts[k] - count;
            }
        }
        lineCount = kept;
    }

    public int getLineCount() {
        return lineCount;
    }

    /** Start offset of a zero-based line, or -1 when line is not in 0 .. getLineCount() - 1. */
    public int getLineOffset(int line) {
        return line >= 0 && line < lineCount ? lineStarts[line] : -1;
    }

    /**
     * Zero-based line holding the character at offset; a '\n' belongs to the line it ends.
     * Offsets before 0 give line 0, offsets past the end the last line.
     */
    public int findLineNumber(int offset) {
        int low = 0, high = lineCount - 1;
        while (low < high) {
            int mid = (low + high + 1) >>> 1;
            if (lineStarts[mid] <= offset) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    private void addLineStart(int index, int start) {
        if (lineCount == lineStarts.length) {
            int[] bigger = new int[lineCount * 2];
            System.arraycopy(lineStarts, 0, bigger, 0, lineCount);
            lineStarts = bigger;
        }
        System.arraycopy(lineStarts, index, lineStarts, index + 1, lineCount - index);
        lineStarts[index] = start;
        lineCount++;
    }

    private void moveGap(int offset) {
        if (offset < gapStart) {
            int n = gapStart - offset;
            System.arraycopy(buf, offset, buf, gapEnd - n, n);
            gapStart -= n;
            gapEnd -= n;
        } else if (offset > gapStart) {
            int n = offset - gapStart;
            System.arraycopy(buf, gapEnd, buf, gapStart, n);
            gapStart += n;
            gapEnd += n;
        }
    }

    private void grow(int needed) {
        int tail = buf.length - gapEnd;
        char[] bigger = new char[Math.max(buf.length * 2, buf.length + needed + MIN_GAP)];
        System.arraycopy(buf, 0, bigger, 0, gapStart);
        System.arraycopy(buf, gapEnd, bigger, bigger.length - tail, tail);
        gapEnd = bigger.length - tail;
        buf = bigger;
    }
}
