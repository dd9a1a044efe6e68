package com.drarara.commons.util.regexp;

import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public final class PatternUtils {

	private PatternUtils() {
	}

	/**
	 * Turns an SQL LIKE pattern into a regular expression that must match the whole text: "%"
	 * stands for any run of characters, "_" for one character, and a backslash makes the next
	 * character literal, as in PostgreSQL. Matching is case sensitive.
	 */
	public static Pattern getLikePattern(String pLikePattern) {
		StringBuilder lRegex = new StringBuilder();
		StringBuilder lLiteral = new StringBuilder();
		for (int i = 0; i < pLikePattern.length(); i++) {
			char c = pLikePattern.charAt(i);
			if (c == '\\' && i + 1 < pLikePattern.length()) {
				lLiteral.append(pLikePattern.charAt(++i));
			} else if (c == '%' || c == '_') {
				appendLiteral(lRegex, lLiteral);
				lRegex.append(c == '%' ? ".*" : ".");
			} else {
				lLiteral.append(c);
			}
		}
		appendLiteral(lRegex, lLiteral);
		return Pattern.compile(lRegex.toString(), Pattern.DOTALL);
	}

	private static void appendLiteral(StringBuilder pRegex, StringBuilder pLiteral) {
		if (pLiteral.length() > 0) {
			pRegex.append(Pattern.quote(pLiteral.toString()));
			pLiteral.setLength(0);
		}
	}
}
