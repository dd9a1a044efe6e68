/*
 * Runtime exception for referential integrity violations. One factory covers an object that is
 * still referenced by others, and the other covers references to objects that were removed; each
 * wraps the cause with a PersistenceMessage.
 */
package com.drarara.commons.mda.persistence.exception;

import com.drarara.commons.util.i18n.LocalizedMessage;

public class PersistenceRIViolationException extends PersistenceCoreException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private PersistenceRIViolationException(Throwable pCause,
			LocalizedMessage pMessage) {
		super(pMessage, pCause);
	}

	/**
	 * pReferencing is one preformatted string, passed as the third message argument after the ID
	 * and the class name.
	 */
	public static PersistenceRIViolationException referencingExist(Throwable pCause, String pObjectID, String pObjectClassName,
			String pReferencing) {
		return new PersistenceRIViolationException(pCause, PersistenceMessage
				.referentialIntegrityViolationReferencingExist(pObjectID, pObjectClassName, pReferencing));
	}
	public static PersistenceRIViolationException referencedRemoved(Throwable pCause, String pReferencedObjects) {
		return new PersistenceRIViolationException(pCause, PersistenceMessage
				.referentialIntegrityViolationReferencedRemoved(pReferencedObjects));
	}
}
