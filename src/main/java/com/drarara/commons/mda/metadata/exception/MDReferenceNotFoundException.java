/*
 * Exception carrying the localized reference-not-found message from MDMessage.referenceNotFound
 * for the given reference name, optionally wrapping a cause.
 */
package com.drarara.commons.mda.metadata.exception;

public class MDReferenceNotFoundException extends MDCoreException {
	
	

	private static final long serialVersionUID = 1L;
	

 
	public MDReferenceNotFoundException(String pRefName) {
		super(MDMessage.referenceNotFound(pRefName));
	}

	
	public MDReferenceNotFoundException(Throwable pCause, String pRefName) {
		super(MDMessage.referenceNotFound(pRefName), pCause);
	}
	
	

}
