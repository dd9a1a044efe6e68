/*
 * Runtime exception for a failed commit, rollback or auto-commit change. The private constructor
 * makes callers use the factories, which attach the cause and a PersistenceMessage.
 */
package com.drarara.commons.mda.persistence.exception;

import com.drarara.commons.util.i18n.LocalizedMessage;

public class PersistenceCommitException extends PersistenceCoreException {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private PersistenceCommitException(Throwable pCause,
			LocalizedMessage pMessage) {
		super(pMessage, pCause);
	}

	public static PersistenceCommitException commitFailed(Throwable pCause) {
		return new PersistenceCommitException(pCause, PersistenceMessage
				.commitFailed());
	}

	public static PersistenceCommitException rollbackFailed(Throwable pCause) {
		return new PersistenceCommitException(pCause, PersistenceMessage
				.rollbackFailed());
	}

	/**
	 * The requested auto-commit flag becomes the message's only argument.
	 */
	public static PersistenceCommitException setAutoCommitFailed(Throwable pCause, boolean pAutoCommit) {
		return new PersistenceCommitException(pCause, PersistenceMessage
				.setAutoCommitFailed(pAutoCommit));
	}

}
