package org.caltevan.common;

import com.myopicmobile.mywarrior.common.Language;

import java.util.Stack;

public class SwiftTokenizer extends Language
{
	private static final String[] keywords =
	{
		// Swift control and declaration keywords that should be colored.
		"var", "let",
		"func", "class", "_",
		"while", "for", "case", "to",
		"continue", "default", "break", "else", "if", "return", "switch", "while"
	};

	private static Language instance = null;

	private SwiftTokenizer()
	{
		super.setKeywords(keywords);
	}

	// Simple singleton with no thread support

	public static Language getInstance()
	{
		// Created lazily on first call; every later call returns the same instance, so the
		// tokenizer state fields below are shared by all users.
		if (instance == null)
			instance = new SwiftTokenizer();
		return instance;
	}


	/*
	 * Swift string literals allow for arbitrary embedded expressions delimited by
	 * \(expr). parenStack records the paren depth at which each such expression started.
	 */
	Stack<Integer> parenStack = new Stack<Integer>();

	private int depth;

	private boolean pendingEscape;

	private char lastChar;

	@Override
	public boolean isEscapeStart(char quoteChar, char escapeChar)
	{
		pendingEscape = true;
		return super.isEscapeStart(quoteChar, escapeChar);
	}

	@Override
	public boolean onStringEnd()
	{
		// Don't carry state from one string literal to the next
		if (parenStack.size() > 0) {
			parenStack.clear();
		}
		return super.onStringEnd();
	}

	@Override
	public boolean isStringQuote(char c)
	{
		boolean isQuote = false;

		// A backslash right after an opening paren starts an embedded expression: the current
		// depth is recorded and the backslash is not reported as a quote.
		if (lastChar == '(' && c == '\\') {
			parenStack.push(depth);
			++depth;
		} else {
			// Any character following '(' is also treated as a quote, on top of the inherited
			// quote rule.
			isQuote = super.isStringQuote(c) || lastChar == '(';
		}
		return isQuote;
	}

	@Override
	public boolean isEscapedChar(char c)
	{
		// Recorded so that isStringQuote can see which character came just before the next one.
		lastChar = c;
		if (pendingEscape) {
			pendingEscape = false;

			// Track paren nesting inside an embedded expression; the paren that returns
			// to the recorded depth closes it.
			if (parenStack.size() > 0) {
				if (c == ')') {
					--depth;
					// Only the closing paren that brings depth back to the recorded value ends the
					// expression; inner pairs only move depth.
					if (depth == parenStack.peek()) {
						parenStack.pop();
						return true;
					}
				}
				else if (c == '(') {
					++depth;
				}
			}
			return super.isEscapedChar(c);
		}
		// Outside an escape, '(' is always reported as escaped, on top of the inherited rule.
		return super.isEscapedChar(c) || c == '(';
	}
}
