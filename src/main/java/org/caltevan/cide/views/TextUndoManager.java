/*
 * Keeps an undo history for an Editable as a list of edit records split by cursor: entries below
 * cursor can be undone, and entries from cursor on can be redone. Callers report each change
 * through recordInsert and recordDelete. Undo and redo then revert or reapply every adjacent entry
 * that shares the group number of the first one reached, and return a caret position. The applying
 * flag is raised during undo and redo so that record calls made meanwhile are ignored. Inserts or
 * deletes that touch and arrive close in time merge into one record, and beginGroup and endGroup
 * hold one group number across records and fold delete-then-insert pairs into replace records.
 */
package org.caltevan.cide.views;

import android.text.Editable;

import java.util.LinkedList;

/**
 * A text undo implementation for {@link Editable} objects.
 */
public class TextUndoManager {

    /**
     * Buffer that every edit record copies its text from when captured and writes to when reverted
     * or reapplied.
     */
    private Editable text;

    /** True when we're actually applying changes to the underlying buffer. */
    private boolean applying;

    /** The history of edits. */
    private LinkedList<Edit> history;

    /** The first place we can't undo. */
    private int cursor;

    /** Last time an edit was made. */
    long lastEditTime = -1;

    /** The number of the currently-active group. */
    private int groupId = 0;

    /** If true, we must manipulate the group number manually. */
    private boolean grouping = false;

    /**
     * Starts with no history, so canUndo and canRedo both stay false until the first record.
     */
    public TextUndoManager(Editable text) {
        history = new LinkedList<Edit>();
        cursor = 0;
        this.text = text;
    }

    /**
     * Adds an edit to the event buffer and increases the cursor.
     */
    private void addEdit(Edit edit) {
        // Any redoable tail is dropped first so the new edit lands at index cursor; e.g. with 5
        // entries and cursor 3, two are removed, the edit becomes index 3 and cursor becomes 4.
        discardRedo();
        cursor++;
        history.add(edit);
    }

    /**
     * Trims the list from the end until its size equals cursor, leaving only undoable entries.
     */
    private void discardRedo() {
        while (history.size() > cursor) {
            history.removeLast();
        }
    }

    /**
     * Counts the items in the group which will be undone on the next undo attempt.
     */
    public int countUndoGroup() {
        // Walks backward from the newest undoable entry while each earlier entry has the same
        // group, stopping at index 0; groups [1, 2, 2, 2] with cursor 4 give 3.
        if (canUndo()) {
            int count = 1;
            int group = history.get(cursor - 1).group;
            for (int i = cursor - 1; i > 0; i--) {
                int prevGroup = history.get(i - 1).group;
                if (group != prevGroup) {
                    break;
                } else {
                    count++;
                }
            }
            return count;
        } else {
            return 0;
        }
    }

    /**
     * Must be called once the text is already in the buffer, because a new or merged InsertEdit
     * copies its span from the buffer. Only the newest undoable entry is tried for merging;
     * otherwise a new record takes groupId, which then advances unless a group is open.
     */
    public void recordInsert(int start, int len, long eventTime) {
        if (applying) {
          return;
        }
        boolean added = false;
        if (canUndo()) {
            Edit lastInsert = history.get(cursor - 1);
            if (lastInsert instanceof InsertEdit && lastInsert.tryMerge(start, len, eventTime)) {
                added = true;
            }
        }

        if (!added) {
            addEdit(new InsertEdit(start, len, groupId));
            if (!grouping) groupId++;
        }

        // Set after both a merge and a new record, so the next merge test measures the gap from
        // this event.
        lastEditTime = eventTime;
    }

    public int undo() {
        // Raised before reverting so that recordInsert and recordDelete calls made while the
        // buffer changes are ignored.
        applying = true;
        int caret = -1;
        if (canUndo()) {
            Edit earliest = history.get(cursor - 1);
            int group = earliest.group;
            // Reverts newest first, moving backward while the group matches; earliest ends as the
            // lowest-index entry reverted, and its undoCursor becomes the returned caret, or -1
            // when nothing could be undone.
            while (true) {
                Edit edit = history.get(cursor - 1);
                if (edit.group == group) {
                    edit.revert();
                    earliest = edit;
                    cursor--;
                    // Stops at index 0 so history.get(cursor - 1) is never asked for index -1.
                    if (!canUndo()) break;
                } else {
                    break;
                }
            }
            caret = earliest.undoCursor();
        }
        applying = false;
        return caret;
    }

    /**
     * Must be called while the text is still in the buffer, since DeleteEdit copies the span being
     * deleted from the buffer at construction and when merging.
     */
    public void recordDelete(int start, int len, long eventTime) {
        if (applying) {
            return;
        }
        boolean added = false;
        if (canUndo()) {
            Edit lastDelete = history.get(cursor - 1);
            if (lastDelete instanceof DeleteEdit && lastDelete.tryMerge(start, len, eventTime)) {
                added = true;
            }
        }
        if (!added) {
            addEdit(new DeleteEdit(start, len, groupId));
            if (!grouping) groupId++;
        }
        lastEditTime = eventTime;
    }

    /**
     * Counts the number of edits which will be re-done on the next redo.
     */
    public int countRedoGroup() {
        // Scans forward from cursor while entries share its group; groups [1, 2, 2, 3] with cursor
        // 1 give 2.
        if (canRedo()) {
            int group = history.get(cursor).group;
            int count = 1;
            for (int i = cursor + 1; i < history.size(); i++) {
                if (group != history.get(i).group) {
                    break;
                } else {
                    count++;
                }
            }
            return count;
        } else {
            return 0;
        }
    }

    public int redo() {
        applying = true;
        int caret = -1;
        if (canRedo()) {
            Edit earliest = history.get(cursor);
            int group = earliest.group;
            // Reapplies in original order, oldest first; despite its name, earliest ends holding
            // the last entry applied, so the caret comes from that entry's redoCursor.
            while (true) {
                Edit edit = history.get(cursor);
                if (edit.group == group) {
                    edit.apply();
                    earliest = edit;
                    cursor++;
                    if (!canRedo()) break;
                } else {
                    break;
                }
            }
            caret = earliest.redoCursor();
        }
        applying = false;
        return caret;
    }

    public final boolean canUndo() {
        return cursor > 0;
    }

    /**
     * True after an undo until a new or merged record discards the tail.
     */
    public final boolean canRedo() {
        return cursor < history.size();
    }

    /**
     * While grouping, the record methods stop advancing groupId, so every record until endGroup
     * shares it; a second call before endGroup changes nothing.
     */
    public void beginGroup() {
        grouping = true;
    }

    public void endGroup() {
        /* Scan backward through stack and merge InsertEdits and DeleteEdits into ReplaceEdits,
         * if they are adjacent. */
        if (grouping && canUndo()) {
            Edit lastEdit = history.get(cursor - 1);
            int group = lastEdit.group;
            // Each step compares lastEdit with the entry just before it and stops at the first
            // entry of another group.
            for (int x = cursor - 1; x > 0; x--) {
                Edit nextEdit = history.get(x - 1);
                if (group != nextEdit.group) {
                    break;
                }
                // An insert directly after a delete at the same start becomes one ReplaceEdit;
                // e.g. [Delete(start 3, length 2), Insert(start 3, length 4)] in one group with
                // cursor 2 becomes [Replace] with cursor 1.
                if (lastEdit instanceof InsertEdit &&
                    nextEdit instanceof DeleteEdit &&
                    lastEdit.start == nextEdit.start)
                {
                    DeleteEdit delEdit = (DeleteEdit) nextEdit;
                    InsertEdit insEdit = (InsertEdit) lastEdit;
                    ReplaceEdit repEdit = new ReplaceEdit(delEdit, insEdit);

                    history.remove(x); /* remove insertion */

                    history.set(x - 1, repEdit); /* replace delete with ReplaceEdit */
                    if (x > 2) x--;
                    cursor--; /* fix undo stack pointer */
                }
                // The next comparison starts from the entry at x - 1, which is the new ReplaceEdit
                // after a merge.
                lastEdit = history.get(x - 1);
            }
        }
        // groupId advances even when no group was open, so the next record always starts a new
        // group.
        grouping = false;
        groupId++;
    }

    /**
     * An edit descriptor.
     */
    private abstract class Edit {

        /** Start of edit */
        public int start;

        /** Length of edit */
        public int length;

        /** Changed text, if any */
        public CharSequence text;

        /** The group to which this edit belongs. */
        public int group;

        /**
         * Redoes the change on the buffer.
         */
        public abstract void apply();

        /** Tries to merge the next edit into this one. */
        public abstract boolean tryMerge(int start, int len, long when);

        /**
         * Undoes the change on the buffer.
         */
        public abstract void revert();

        /** Position the cursor should be after an undo */
        public abstract int undoCursor();

        /** Position the cursor should be after a re-do */
        public abstract int redoCursor();

    }

    /**
     * Records an inserted span; text holds the inserted characters so redo can put them back after
     * undo removed them.
     */
    private class InsertEdit extends Edit {

        public InsertEdit(int start, int len, int group) {
            this.start = start;
            this.length = len;
            this.group = group;
            captureText();
        }

        @Override
        public void apply() {
            TextUndoManager.this.text.insert(start, text);
        }

        /**
         * Merges when the gap since lastEditTime is under 750,000,000 eventTime units and the next
         * insert begins exactly at this one's end; e.g. start 4, length 2 and next start 6, length
         * 1 give length 3, then text is recaptured from 4 to 7.
         */
        @Override
        public boolean tryMerge(int nextStart, int nextLen, long when) {
            // lastEditTime stays -1 until the first record, so nothing merges before that.
            if (lastEditTime < 0) return false;

            /* Merge with the last insert if it's been performed in close proximity to the current one. */
            long threshold = 1000000 * 750;
            if ((when - lastEditTime) < threshold && nextStart == (start + length)) {
                length += nextLen;
                captureText();
                // Extending the newest undoable record drops any redoable entries after it, just
                // as addEdit would.
                discardRedo();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void revert() {
            // Text is captured before the span is removed so a later redo can reinsert it.
            if (text == null) captureText();
            TextUndoManager.this.text.delete(start, start + length);
        }

        /**
         * After undo the caret sits where the insert began; after redo, at its end.
         */
        @Override
        public int undoCursor() {
            return start;
        }

        @Override
        public int redoCursor() {
            return start + length;
        }

        public void captureText() {
            this.text = TextUndoManager.this.text.subSequence(start, start + length).toString();
        }
    }

    /**
     * Records a deleted span; text holds the removed characters, captured while they are still in
     * the buffer.
     */
    private class DeleteEdit extends Edit {

        public DeleteEdit(int start, int len, int group) {
            this.start = start;
            this.length = len;
            this.group = group;
            captureText();
        }

        @Override
        public void apply() {
            TextUndoManager.this.text.delete(start, start + length);
        }

        @Override
        public boolean tryMerge(int nextStart, int nextLen, long when) {
            if (lastEditTime < 0) return false;
            long thresh = 1000000 * 750;
            // Accepts a deletion that ends just before this one, e.g. start 10, any length, next
            // start 9, length 1 gives 10 - 1 = 9.
            if ((when - lastEditTime) < thresh && nextStart == (start - nextLen)) {
                 start = nextStart;
                 length += nextLen;
                 // The added characters are read from the buffer and prepended, so they must not
                 // be removed yet; start moves back to nextStart.
                 text = TextUndoManager.this.text.subSequence(nextStart, nextStart + nextLen).toString() + text;
                 discardRedo();
                 return true;
            } else {
                return false;
            }
        }

        @Override
        public void revert() {
            if (text == null) captureText();
            // Reinserts the saved characters at start.
            TextUndoManager.this.text.insert(start, text);
        }

        /**
         * After undo the caret sits after the restored text; after redo, where the deletion began.
         */
        @Override
        public int undoCursor() {
            return start + length;
        }

        @Override
        public int redoCursor() {
            return start;
        }

        public void captureText() {
            this.text = TextUndoManager.this.text.subSequence(start, start + length).toString();
        }
    }

    /**
     * Built only by endGroup from a delete followed by an insert at the same start; start, length,
     * text and group come from the delete, and the insert supplies the new text and its span.
     */
    private class ReplaceEdit extends Edit {

        /** Captured text of insertion. */
        private final InsertEdit insertion;

        public ReplaceEdit(DeleteEdit delEdit, InsertEdit insEdit) {
            this.insertion = insEdit;
            this.length = delEdit.length;
            this.start = delEdit.start;
            this.text = delEdit.text;
            this.group = delEdit.group;
        }

        @Override
        public void apply() {
            // Redo swaps the deleted span out for the inserted text again.
            TextUndoManager.this.text.replace(start, start + length, insertion.text);
        }

        @Override
        public boolean tryMerge(int nextStart, int nextLen, long when) {
            // Never merges, so records that follow a replace always become new entries.
            return false;
        }

        @Override
        public void revert() {
            // Undo swaps the inserted span back for the deleted text.
            TextUndoManager.this.text.replace(insertion.start, insertion.start + insertion.length, this.text);
        }

        /**
         * The caret ends after the restored text here and after the inserted text in redoCursor;
         * both measure from the same start, since endGroup only pairs edits with equal starts.
         */
        @Override
        public int undoCursor() {
            return start + length;
        }

        @Override
        public int redoCursor() {
            return insertion.start + insertion.length;
        }

    }

}
