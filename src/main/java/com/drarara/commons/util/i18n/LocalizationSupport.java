package com.drarara.commons.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the texts of a caller's resource bundle (labels, descriptions) with the caller's class
 * loader.
 */
public class LocalizationSupport {

	private static Logger sLogger = LoggerFactory.getLogger(LocalizationSupport.class);

	private final String mBundleName;

	private final ClassLoader mClassLoader;

	/**
	 * @param pBundleName base name of the resource bundle.
	 * @param pClassLoader the class loader that finds the bundle.
	 */
	public LocalizationSupport(String pBundleName, ClassLoader pClassLoader) {
		mBundleName = pBundleName;
		mClassLoader = pClassLoader;
	}

	/**
	 * A key the bundle lacks gives the key itself (and a null key gives null), so a missing label
	 * shows as its key instead of failing the lookup of a whole set of labels. The text goes
	 * through MessageFormat only when there are arguments, so a plain label keeps its quotes.
	 * 
	 * @param pKey key of the message in the bundle.
	 * @param pArgs arguments of the message, {0} first; may be empty.
	 * @param pLocale the locale of the message.
	 * @return the text of the message, or the key if the bundle has no such key.
	 * @throws java.util.MissingResourceException if the bundle itself does not exist.
	 */
	public String getMessage(String pKey, Object[] pArgs, Locale pLocale) {
		ResourceBundle lBundle = ResourceBundle.getBundle(mBundleName, pLocale, mClassLoader);
		if (pKey == null || !lBundle.containsKey(pKey)) {
			sLogger.debug("No message {} in bundle {} for locale {}", pKey, mBundleName, pLocale);
			return pKey;
		}
		String lText = lBundle.getString(pKey);
		if (pArgs == null || pArgs.length == 0) {
			return lText;
		}
		return new MessageFormat(lText, pLocale).format(pArgs);
	}

}
