package com.drarara.commons.util.naming;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rules for object names. Lengths are checked by the callers.
 */
public final class NameUtil {

	/**
	 * A letter, then letters, digits and underscores; letters of any alphabet.
	 */
	private static final Pattern sNamePattern = Pattern.compile("\\p{L}[\\p{L}\\p{Nd}_]*");

	/**
	 * An ASCII letter, then ASCII letters, digits and underscores: an identifier that every
	 * supported database accepts without quotes.
	 */
	private static final Pattern sDBObjectNamePattern = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

	private NameUtil() {
	}

	/**
	 * @return true if the logical name starts with a letter and holds only letters, digits and
	 *         underscores; false for null
	 */
	public static boolean isValidName(String pName) {
		return pName != null && sNamePattern.matcher(pName).matches();
	}

	/**
	 * @return true if the database object name starts with an ASCII letter and holds only ASCII
	 *         letters, digits and underscores; false for null
	 */
	public static boolean isValidDBObjectName(String pName) {
		return pName != null && sDBObjectNamePattern.matcher(pName).matches();
	}

	/**
	 * Returns pBaseName if it is not used, else the first of pBaseName_1, pBaseName_2, ... that is
	 * not used. The base name is cut so that a suffixed name has at most pMaxLength characters.
	 *
	 * @param pUsedNames the names already used, compared case sensitively
	 */
	public static String createUnusedName(String pBaseName, Set<String> pUsedNames, int pMaxLength) {
		if (!pUsedNames.contains(pBaseName)) {
			return pBaseName;
		}
		for (int i = 1;; i++) {
			String lSuffix = "_" + i;
			String lBase = pBaseName;
			if (lBase.length() + lSuffix.length() > pMaxLength) {
				lBase = lBase.substring(0, Math.max(0, pMaxLength - lSuffix.length()));
			}
			String lName = lBase + lSuffix;
			if (!pUsedNames.contains(lName)) {
				return lName;
			}
		}
	}
}
