package com.drarara.commons.util.i18n;

import java.util.Locale;

/**
 * Runtime exception whose text is a localized message. getMessage renders it in the default
 * locale; a handler that knows the user's locale renders getInternalMessage itself.
 */
public abstract class AbstractLocalizedRTException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ILocalizedMessage mMessage;

	/**
	 * @param pMessage the localized message of the exception.
	 * @param pCause the wrapped exception, or null.
	 */
	protected AbstractLocalizedRTException(ILocalizedMessage pMessage, Throwable pCause) {
		super(pCause);
		mMessage = pMessage;
	}

	/**
	 * Subclasses narrow the return type to the message class they are built with.
	 */
	public ILocalizedMessage getInternalMessage() {
		return mMessage;
	}

	@Override
	public String getMessage() {
		return getInternalMessage().getMessage(Locale.getDefault());
	}

}
