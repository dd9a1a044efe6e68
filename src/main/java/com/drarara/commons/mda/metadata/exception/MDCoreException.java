/*
 * Base exception for this package: it passes an ILocalizedMessage and an optional cause up to
 * AbstractLocalizedRTException.
 */
package com.drarara.commons.mda.metadata.exception;

import com.drarara.commons.util.i18n.AbstractLocalizedRTException;
import com.drarara.commons.util.i18n.ILocalizedMessage;

public class MDCoreException extends AbstractLocalizedRTException {

 

 
	public MDCoreException(ILocalizedMessage pMessage) {
		// Delegates with a null cause.
		this(pMessage,  null);
	}

	public MDCoreException(ILocalizedMessage pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	 

}
