package org.caltevan.common;

public class LanguageRules
{
	public LanguageRules()
	{

	}

	/**
	 * Plain rule holder; every field starts null or false until a caller fills it in.
	 */
	public boolean caseSensitive;

	public String lineCommentStart;
	
	public String blockCommentStart;
	
	public String blockCommentEnd;
	
	public String stringQuote;
	
	public String escapeChar;

	public String operatorChars;
}
