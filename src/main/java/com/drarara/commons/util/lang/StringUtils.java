package com.drarara.commons.util.lang;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * String helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Joins the text (String.valueOf) of the elements, in iteration order, with the separator
	 * between them. An empty collection gives "".
	 */
	public static String join(Collection<?> pCollection, String pSeparator) {
		return join(pCollection, pSeparator, new Appender<Object>() {
			@Override
			public void append(Appendable pAppendable, Object pObject) throws IOException {
				pAppendable.append(String.valueOf(pObject));
			}
		});
	}

	/**
	 * Joins the elements, in iteration order, with the separator between them; each element is
	 * written by the appender. An empty collection gives "".
	 */
	public static <T> String join(Collection<? extends T> pCollection, String pSeparator, Appender<? super T> pAppender) {
		StringBuilder lBuilder = new StringBuilder();
		try {
			for (Iterator<? extends T> lIterator = pCollection.iterator(); lIterator.hasNext();) {
				pAppender.append(lBuilder, lIterator.next());
				if (lIterator.hasNext()) {
					lBuilder.append(pSeparator);
				}
			}
		} catch (IOException e) {
			// A StringBuilder does not throw, only the appender may.
			throw new UncheckedIOException(e);
		}
		return lBuilder.toString();
	}

	/**
	 * @return true if the string is not null and holds at least one non-whitespace character
	 */
	public static boolean hasText(String pString) {
		return org.springframework.util.StringUtils.hasText(pString);
	}

	/**
	 * Splits the string at every occurrence of the separator. Empty parts are kept and nothing is
	 * trimmed: "a,,b," gives {"a", "", "b", ""}.
	 *
	 * @return the parts, or null for a null string
	 */
	public static String[] split(String pString, String pSeparator) {
		return org.apache.commons.lang3.StringUtils.splitByWholeSeparatorPreserveAllTokens(pString, pSeparator);
	}
}
