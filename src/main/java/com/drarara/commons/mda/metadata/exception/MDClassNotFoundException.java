/*
 * Exception carrying the localized class-not-found message from MDMessage.classNotFound for the
 * given class name, optionally wrapping a cause.
 */
package com.drarara.commons.mda.metadata.exception;

public class MDClassNotFoundException extends MDCoreException {


	

	private static final long serialVersionUID = 1L;
	

	public MDClassNotFoundException(String pClassName) {
		super(MDMessage.classNotFound(pClassName));
	}

	
 
	public MDClassNotFoundException(Throwable pCause, String pClassName) {
		super(MDMessage.classNotFound(pClassName), pCause);
	}
	
	

}
