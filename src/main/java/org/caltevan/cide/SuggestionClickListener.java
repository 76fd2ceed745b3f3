/*
 * Handles taps on search suggestions by copying the suggestion's text into the search view without
 * submitting it; selecting a suggestion just consumes the event.
 */
package org.caltevan.cide;

import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;

class SuggestionClickListener implements SearchView.OnSuggestionListener {

	private CursorAdapter suggestionsAdapter;
	private SearchView searchView;

	public SuggestionClickListener(SearchView searchView) {
		this.suggestionsAdapter = searchView.getSuggestionsAdapter();
		this.searchView = searchView;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		// The converted text is discarded, so this changes nothing.
		suggestionsAdapter.convertToString(suggestionsAdapter.getCursor());
		return true;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		// position is not used; the text comes from whichever row the adapter's cursor currently
		// points at.
		CharSequence query = suggestionsAdapter.convertToString(suggestionsAdapter
				.getCursor());
		searchView.setQuery(query, false);
		return true;
	}
}
