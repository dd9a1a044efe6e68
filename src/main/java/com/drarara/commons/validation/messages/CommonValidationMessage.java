package com.drarara.commons.validation.messages;

import com.drarara.commons.validation.IValidator;
import com.drarara.commons.validation.Severity;
import com.drarara.commons.validation.ValidationMessage;

/**
 * Validation messages that do not depend on the validated model.
 */
public class CommonValidationMessage extends ValidationMessage<Object> {

	private static final String RESOURCE_BUNDLE = "com.drarara.commons.validation.messages.res.CommonValidationMessage";

	/**
	 * Each constant is also its bundle key.
	 */
	private static final String CommonValidationMessage_UnexpectedValidationError = "CommonValidationMessage_UnexpectedValidationError";

	private CommonValidationMessage(Object pObject, Severity pSeverity, String pMessageID, Object... pMessageArgs) {
		super(RESOURCE_BUNDLE, pObject, pSeverity, pMessageID, pMessageArgs);
	}

	/**
	 * An ERROR about a validator that failed on an object. Arguments in message order: the
	 * object, the validator's class name, the error.
	 */
	public static CommonValidationMessage unexpectedValidationError(Object pObject, IValidator pValidator,
			Throwable pError) {
		return new CommonValidationMessage(pObject, Severity.ERROR, CommonValidationMessage_UnexpectedValidationError,
				pObject, pValidator.getClass().getName(), pError);
	}

}
