/*
 * Exception for a property not found on a class. Its localized text comes from
 * MDMessage.propertyNotFound, built from the property and class names, optionally with a cause.
 */
package com.drarara.commons.mda.metadata.exception;

public class MDPropertyNotFoundException extends MDCoreException {


	private static final long serialVersionUID = 1L;

	
	public MDPropertyNotFoundException(  String pPropertyName,
			String pClassName) {
		super(MDMessage.propertyNotFound(pPropertyName, pClassName));
	}

	
	public MDPropertyNotFoundException(Throwable pCause, String pPropertyName,
			String pClassName) {
		super(MDMessage.propertyNotFound(pPropertyName, pClassName), pCause);
	}

	 

}
