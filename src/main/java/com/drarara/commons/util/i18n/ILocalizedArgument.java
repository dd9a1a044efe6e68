package com.drarara.commons.util.i18n;

import java.util.Locale;

/**
 * A message argument whose text depends on the locale the message is rendered in. LocalizedMessage
 * replaces each such argument by its text before formatting.
 */
public interface ILocalizedArgument {

	/**
	 * @param pLocale the locale the message is rendered in.
	 * @return the text of the argument in the given locale.
	 */
	public String getArgument(Locale pLocale);

}
