/*
 * Relays edits and span changes on the editor text to CodeEditView. Deletions go into the view's
 * history before each change and insertions after it, both stamped with System.nanoTime, and every
 * span add, change or removal is passed to onSelectionSpanChanged, with -1 for a bound that does
 * not exist. A finished edit schedules a redraw.
 */
package org.caltevan.cide.views;

import android.text.Editable;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextWatcher;

class EditorTextWatcher implements SpanWatcher, TextWatcher {
	private CodeEditView view;

	EditorTextWatcher(CodeEditView view) {
		this.view = view;
	}

	@Override
	public void afterTextChanged(Editable editable) {
		view.postInvalidate();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// count is the number of characters about to be replaced; a pure insertion has count 0 and
		// records nothing here.
		if (count > 0) {
			view.history.recordDelete(start, count, System.nanoTime());
		}
	}

	@Override
	public void onSpanAdded(Spannable text, Object span, int start, int end) {
		// The view takes its bounds as old start, new start, old end, new end, which is not the
		// SpanWatcher order, so all three calls must keep this order.
		view.onSelectionSpanChanged(text, span, -1, start, -1, end);
	}

	@Override
	public void onSpanChanged(Spannable text, Object span, int previousStart, int previousEnd, int newStart, int newEnd) {
		view.onSelectionSpanChanged(text, span, previousStart, newStart, previousEnd, newEnd);
	}

	@Override
	public void onSpanRemoved(Spannable text, Object span, int start, int end) {
		view.onSelectionSpanChanged(text, span, start, -1, end, -1);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// count is the inserted length; matching spans are updated after every change, including
		// pure deletions.
		if (count > 0) {
			view.history.recordInsert(start, count, System.nanoTime());
		}
		view.updateMatchingSpans(s, start, before, count);

	}

}
