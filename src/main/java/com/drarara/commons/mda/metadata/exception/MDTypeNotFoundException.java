/*
 * Exception carrying the localized type-not-found message from MDMessage.typeNotFound for the
 * given type name, optionally wrapping a cause.
 */
package com.drarara.commons.mda.metadata.exception;

public class MDTypeNotFoundException extends MDCoreException {
	
	

	private static final long serialVersionUID = 1L;
	

 
	public MDTypeNotFoundException(String pTypeName) {
		super(MDMessage.typeNotFound(pTypeName));
	}

	
	public MDTypeNotFoundException(Throwable pCause, String pTypeName) {
		super(MDMessage.typeNotFound(pTypeName), pCause);
	}
	
	 

}
