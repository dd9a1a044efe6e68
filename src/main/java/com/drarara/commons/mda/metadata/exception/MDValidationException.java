/*
 * Exception wrapping one MDValidationMessage, with an optional cause, and returning it with its
 * specific type.
 */
package com.drarara.commons.mda.metadata.exception;

public class MDValidationException extends MDCoreException {
	

	private static final long serialVersionUID = 1L;
	
	public MDValidationException(Throwable pCause, MDValidationMessage pMessage) {
		super(pMessage, pCause);
	}

	public MDValidationException(MDValidationMessage pMessage) {
		super(pMessage);
	}


	/**
	 * The cast relies on both constructors accepting only an MDValidationMessage.
	 */
	@Override
	public MDValidationMessage getInternalMessage() {
		return (MDValidationMessage) super.getInternalMessage();
	}

}
