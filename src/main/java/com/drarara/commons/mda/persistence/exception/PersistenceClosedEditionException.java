/*
 * Runtime exception for writes refused because of a closed edition or storage that is not
 * writable. Callers build it only through its two static factories, each pairing the cause with
 * the matching PersistenceMessage.
 */
package com.drarara.commons.mda.persistence.exception;

import com.drarara.commons.util.i18n.LocalizedMessage;

public class PersistenceClosedEditionException extends PersistenceCoreException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private PersistenceClosedEditionException(Throwable pCause,
			LocalizedMessage pMessage) {
		super(pMessage, pCause);
	}

	/**
	 * The object's class name, ID, current edition and closed edition are handed to the message
	 * factory in that order.
	 */
	public static PersistenceClosedEditionException updateRecordDenied(Throwable pCause, String pObjectClassName, String pObjectID,
			Long pCurrentEdition, Long pClosedEdition) {
		return new PersistenceClosedEditionException(pCause, PersistenceMessage
				.closedEditionUpdateRecordFailed(pObjectClassName, pObjectID,
						pCurrentEdition, pClosedEdition));
	}

	public static PersistenceClosedEditionException persistDeniedPersistenceStorageNotWritable(Throwable pCause) {
		return new PersistenceClosedEditionException(pCause, PersistenceMessage
				.persistDeniedPersistenceStorageNotWritable());
	}

}
