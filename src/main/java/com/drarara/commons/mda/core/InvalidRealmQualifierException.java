/*
 * Unchecked error for a realm qualifier that a domain does not accept, declared by
 * IMDARealmFactory.createRealm.
 */
package com.drarara.commons.mda.core;

import java.text.MessageFormat;

@SuppressWarnings("serial")
public class InvalidRealmQualifierException extends RuntimeException {
	
	public InvalidRealmQualifierException() {
		super();
	}
	
	public InvalidRealmQualifierException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public InvalidRealmQualifierException(String pMessage) {
		super(pMessage);
	}
	
	/**
	 * Takes the domain ID first, but the message names the qualifier first: ("crm", "x") gives "x
	 * is not a valid realm qualifier for domain crm".
	 */
	public InvalidRealmQualifierException(String pDomainID, String pRealmQualifier) {
		super(MessageFormat.format("{0} is not a valid realm qualifier for domain {1}", pRealmQualifier, pDomainID));
	}
	

	
	public InvalidRealmQualifierException(Throwable pCause) {
		super(pCause);
	}

}
