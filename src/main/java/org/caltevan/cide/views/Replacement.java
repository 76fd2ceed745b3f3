package org.caltevan.cide.views;

import android.text.SpannableStringBuilder;

/**
 * One replacement the formatter reported: len chars at start are to become text.
 */
public class Replacement {
	private final int start;
	private final int len;
	private final String text;

	public Replacement(int start, int len, String text) {
		this.start = start;
		this.len = len;
		this.text = text;
	}

	public void apply(SpannableStringBuilder builder) {
		builder.replace(start, start + len, text);
	}

	/**
	 * A replacement of blanks only leaves the words and their colours as they were; one that
	 * brings in other characters needs the appearance spans redone.
	 */
	public boolean clearsAppearance() {
		return text.trim().length() > 0;
	}
}
