package com.drarara.commons.util.lang;

import java.io.IOException;

/**
 * Writes the text of an object to an {@link Appendable}, e.g. for
 * {@link StringUtils#join(java.util.Collection, String, Appender)}.
 *
 * @param <T> the type of the objects written
 */
public interface Appender<T> {

	/**
	 * Appends the text of pObject to pAppendable.
	 */
	void append(Appendable pAppendable, T pObject) throws IOException;
}
