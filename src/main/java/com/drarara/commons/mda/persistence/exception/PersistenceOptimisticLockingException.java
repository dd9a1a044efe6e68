/*
 * Runtime exception raised when an optimistic lock check fails, created only through its factory.
 */
package com.drarara.commons.mda.persistence.exception;

import com.drarara.commons.util.i18n.LocalizedMessage;

public class PersistenceOptimisticLockingException extends PersistenceCoreException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private PersistenceOptimisticLockingException(Throwable pCause,
			LocalizedMessage pMessage) {
		super(pMessage, pCause);
	}

	/**
	 * Forwards the object ID, class name, the object's revision, the new revision, then the other
	 * and the current user names to the message, in that order.
	 */
	public static PersistenceOptimisticLockingException optimisticLockingFailed(Throwable pCause, String pObjectID, String pObjectClassName,
			Long pObjectRevisionID, Long pNewRevisionID, String anotherUser, String currentUser) {
		return new PersistenceOptimisticLockingException(pCause, PersistenceMessage
				.optimisticLockingFailed(pObjectID, pObjectClassName, pObjectRevisionID, pNewRevisionID, anotherUser, currentUser));
	}

}
