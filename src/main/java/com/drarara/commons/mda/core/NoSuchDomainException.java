/*
 * Unchecked error naming a domain ID that is not registered.
 */
package com.drarara.commons.mda.core;

public class NoSuchDomainException extends RuntimeException {

	public NoSuchDomainException(String pDomainID) {
		super("No domain with ID :"+pDomainID);
	}

}
