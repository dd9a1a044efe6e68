/*
 * Common base of the persistence exceptions here, passing a localized message and a cause up to
 * AbstractLocalizedRTException.
 */
package com.drarara.commons.mda.persistence.exception;

import com.drarara.commons.util.i18n.AbstractLocalizedRTException;
import com.drarara.commons.util.i18n.ILocalizedMessage;

public class PersistenceCoreException extends AbstractLocalizedRTException {

	public PersistenceCoreException(ILocalizedMessage pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

}
