// Stand-in for the text-editor library, written from its callers (EditorBuffer, GotoLineDialog); not the published library.
package com.myopicmobile.mywarrior.common;

import java.util.ArrayList;
import java.util.List;

/**
 * An editable text over a {@link TextBuffer}, with its rows and the span list a {@link Lexer}
 * fills. Rows do not wrap: row n is line n.
 * <p>
 * Offsets run from 0 to getTextLength() - 1, the last being the buffer's end character (see
 * {@link TextBuffer}). Lines and rows are zero-based.
 * <p>
 * Spans are {@link Pair}s (start offset, token type), ascending, the first at offset 0; a span
 * runs to the start of the next one. Edits move the spans after them, so they stay inside the
 * text until the lexer runs again.
 */
public class Document extends AbstractDocument {

    private final TextBuffer buffer;
    private final List<Pair> spans = new ArrayList<Pair>();
    private DocumentListener listener;

    /** A document over the given buffer, which it edits in place. */
    public Document(TextBuffer buffer) {
        this.buffer = buffer;
        spans.add(new Pair(0, Lexer.NORMAL));
    }

    /**
     * An empty document for an editor view. Rows do not wrap, so the view is not needed to lay
     * out rows and is not kept.
     */
    public Document(Object view) {
        this(new TextBuffer());
    }

    // ----- text

    @Override
    public int getTextLength() {
        return buffer.getTextLength();
    }

    public char charAt(int offset) {
        return buffer.charAt(offset);
    }

    public char[] getChars(int start, int count) {
        return buffer.getChars(start, count);
    }

    // ----- editing; when is the time of the edit, passed on to the listener

    public void insert(char c, int offset, long when) {
        insert(new char[] { c }, offset, when);
    }

    public void insert(char[] text, int offset, long when) {
        buffer.insert(text, offset);
        shiftSpans(offset, text.length);
        DocumentListener l = getListener();
        if (l != null) {
            l.onInsert(this, offset, text.length, when);
        }
    }

    /** Deletes the character at offset. */
    public void delete(int offset, long when) {
        delete(offset, 1, when);
    }

    /** Deletes count characters at offset; the end character stays. */
    public void delete(int offset, int count, long when) {
        count = Math.min(count, getTextLength() - 1 - offset);
        if (count <= 0) {
            return;
        }
        buffer.delete(offset, count);
        shiftSpans(offset, -count);
        DocumentListener l = getListener();
        if (l != null) {
            l.onDelete(this, offset, count, when);
        }
    }

    public void setListener(DocumentListener listener) {
        this.listener = listener;
    }

    /** The listener told of edits; a subclass keeping its own listener overrides both methods. */
    public DocumentListener getListener() {
        return listener;
    }

    // ----- lines

    public int getLineCount() {
        return buffer.getLineCount();
    }

    /** Start offset of a line, or -1 when there is no such line. */
    @Override
    public int getLineOffset(int line) {
        return buffer.getLineOffset(line);
    }

    /** Line holding offset; a '\n' belongs to the line it ends. */
    @Override
    public int findLineNumber(int offset) {
        return buffer.findLineNumber(offset);
    }

    // ----- rows (one per line)

    public int getRowCount() {
        return buffer.getLineCount();
    }

    /** Start offset of a row, or -1 when there is no such row. */
    public int getRowOffset(int row) {
        return buffer.getLineOffset(row);
    }

    /** Characters in a row including its '\n' (for the last row, the end character); 0 for no row. */
    public int getRowSize(int row) {
        int start = buffer.getLineOffset(row);
        if (start < 0) {
            return 0;
        }
        int next = buffer.getLineOffset(row + 1);
        return (next < 0 ? getTextLength() : next) - start;
    }

    public int findRowNumber(int offset) {
        return buffer.findLineNumber(offset);
    }

    /** The text of a row with its '\n', or "" for no row. */
    public String getRow(int row) {
        int start = getRowOffset(row);
        return start < 0 ? "" : new String(buffer.getChars(start, getRowSize(row)));
    }

    // ----- spans

    /** The span list itself, not a copy. */
    public List<Pair> getSpans() {
        return spans;
    }

    /** Replaces the spans with a copy of the given ones; null or empty leaves one normal span. */
    public void setSpans(List<Pair> newSpans) {
        if (newSpans == spans) {
            return;
        }
        spans.clear();
        if (newSpans != null) {
            spans.addAll(newSpans);
        }
        if (spans.isEmpty()) {
            spans.add(new Pair(0, Lexer.NORMAL));
        }
    }

    /**
     * Moves the spans after an edit at offset: by +delta for an insertion, for a deletion of
     * -delta characters spans inside it collapse to offset and an emptied span is dropped.
     */
    private void shiftSpans(int offset, int delta) {
        int end = delta < 0 ? offset - delta : offset;
        List<Pair> moved = new ArrayList<Pair>(spans.size());
        for (Pair p : spans) {
            int start = p.getFirst();
            if (start > end) {
                start += delta;
            } else if (start > offset) {
                start = offset;
            }
            Pair q = start == p.getFirst() ? p : new Pair(start, p.getSecond());
            int last = moved.size() - 1;
            if (last >= 0 && moved.get(last).getFirst() == start) {
                moved.set(last, q);
            } else {
                moved.add(q);
            }
        }
        spans.clear();
        spans.addAll(moved);
    }
}
