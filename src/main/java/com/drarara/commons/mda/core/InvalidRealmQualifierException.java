package com.drarara.commons.mda.core;

import java.text.MessageFormat;

/**
 * Unchecked, so the throws clauses that name it are not enforced by the compiler.
 */
@SuppressWarnings("serial")
public class InvalidRealmQualifierException extends RuntimeException {
	
	public InvalidRealmQualifierException() {
		super();
	}
	
	public InvalidRealmQualifierException(String pArg0, Throwable pArg1) {
		super(pArg0, pArg1);
	}

	public InvalidRealmQualifierException(String pArg0) {
		super(pArg0);
	}
	
	/**
	 * The domain comes first here, but the message names the qualifier first.
	 */
	public InvalidRealmQualifierException(String pDomainID, String pRealmID) {
		super(MessageFormat.format("{0} is not a valid realm qualifier for domain {1}", pRealmID, pDomainID));
	}
	

	
	public InvalidRealmQualifierException(Throwable pArg0) {
		super(pArg0);
	}

}
