package com.drarara.commons.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A message read from a resource bundle by its ID and formatted with its arguments in the locale
 * asked for. Subclasses fix the bundle and the IDs; the bundle is loaded with the subclass's class
 * loader, so it is found next to the subclass.
 */
public class LocalizedMessage implements ILocalizedMessage {

	private final String mBundleName;

	private final String mMessageID;

	private final Object[] mMessageArgs;

	/**
	 * @param pBundleName base name of the resource bundle.
	 * @param pMessageID key of the message pattern in the bundle.
	 * @param pMessageArgs arguments of the pattern, {0} first.
	 */
	public LocalizedMessage(String pBundleName, String pMessageID, Object... pMessageArgs) {
		mBundleName = pBundleName;
		mMessageID = pMessageID;
		mMessageArgs = pMessageArgs;
	}

	/**
	 * The pattern is always run through MessageFormat, so a quote in the bundle text is written
	 * as ''. An ILocalizedArgument is rendered in the same locale as the message.
	 * 
	 * @throws java.util.MissingResourceException if the bundle or the key does not exist.
	 */
	@Override
	public String getMessage(Locale pLocale) {
		ResourceBundle lBundle = ResourceBundle.getBundle(mBundleName, pLocale, getClass().getClassLoader());
		Object[] lArgs = new Object[mMessageArgs.length];
		for (int i = 0; i < mMessageArgs.length; i++) {
			Object lArg = mMessageArgs[i];
			lArgs[i] = lArg instanceof ILocalizedArgument ? ((ILocalizedArgument) lArg).getArgument(pLocale) : lArg;
		}
		return new MessageFormat(lBundle.getString(mMessageID), pLocale).format(lArgs);
	}

}
