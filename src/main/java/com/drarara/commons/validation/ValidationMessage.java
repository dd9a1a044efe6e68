package com.drarara.commons.validation;

import com.drarara.commons.util.i18n.LocalizedMessage;

/**
 * A localized message about a validated object, with its severity.
 * 
 * @param <T> type of the validated object.
 */
public class ValidationMessage<T> extends LocalizedMessage {

	private final T mObject;

	private final Severity mSeverity;

	/**
	 * @param pBundleName base name of the resource bundle.
	 * @param pObject the object the message is about, or null.
	 * @param pSeverity severity of the message.
	 * @param pMessageID key of the message pattern in the bundle.
	 * @param pMessageArgs arguments of the pattern, {0} first.
	 */
	public ValidationMessage(String pBundleName, T pObject, Severity pSeverity, String pMessageID,
			Object... pMessageArgs) {
		super(pBundleName, pMessageID, pMessageArgs);
		mObject = pObject;
		mSeverity = pSeverity;
	}

	public T getObject() {
		return mObject;
	}

	public Severity getSeverity() {
		return mSeverity;
	}

}
