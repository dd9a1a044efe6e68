package com.drarara.commons.util.i18n;

import java.util.Locale;

/**
 * A message whose text is rendered for a locale when it is read, not when it is built.
 */
public interface ILocalizedMessage {

	/**
	 * @param pLocale the locale to render the message in.
	 * @return the text of the message in the given locale.
	 */
	public String getMessage(Locale pLocale);

}
