/*
 * Builds localized messages for persistence failures. Each factory names one key in a single
 * resource bundle and forwards its arguments, in the order given, to LocalizedMessage. The
 * exception classes in this package call these factories rather than the private constructor, so
 * each failure kind maps to one key.
 */
package com.drarara.commons.mda.persistence.exception;

import com.drarara.commons.util.i18n.LocalizedMessage;

public class PersistenceMessage extends LocalizedMessage {

	/**
	 * Base name of the resource bundle that holds the texts for every key below.
	 */
	private static final String RESOURCE_BUNDLE = "com.drarara.commons.mda.persistence.res.PersistenceMessage";

	/**
	 * Each constant's value equals its name and is used as the bundle key, so changing a value
	 * needs the same change in the bundle.
	 */
	private static final String PersistenceMessage_CommitFailed = "PersistenceMessage_CommitFailed";
	private static final String PersistenceMessage_RollbackFailed = "PersistenceMessage_RollbackFailed";
	private static final String PersistenceMessage_SetAutoCommitFailed = "PersistenceMessage_SetAutoCommitFailed";
	private static final String PersistenceMessage_ClosedEditionUpdateRecordFailed = "PersistenceMessage_ClosedEditionUpdateRecordFailed";
	private static final String PersistenceMessage_StorageNotWritablePersistFailed = "PersistenceMessage_StorageNotWritablePersistFailed";
	private static final String PersistenceMessage_OptimistickLockingFailed = "PersistenceMessage_OptimistickLockingFailed";
	private static final String PersistenceMessage_RIViolationReferencingExist = "PersistenceMessage_RIViolationReferencingExist";
	private static final String PersistenceMessage_RIViolationReferencedRemoved = "PersistenceMessage_RIViolationReferencedRemoved";


	/**
	 * Varargs values go to LocalizedMessage unchanged after the bundle name and key; the factories
	 * without arguments pass an empty array.
	 */
	private PersistenceMessage(String pMessageID, Object... pMessageArgs) {
		super(RESOURCE_BUNDLE, pMessageID, pMessageArgs);
	}

	public static PersistenceMessage commitFailed() {
		return new PersistenceMessage(PersistenceMessage_CommitFailed);
	}

	public static PersistenceMessage rollbackFailed() {
		return new PersistenceMessage(PersistenceMessage_RollbackFailed);
	}

	public static PersistenceMessage setAutoCommitFailed(boolean pAutoCommit) {
		return new PersistenceMessage(PersistenceMessage_SetAutoCommitFailed, pAutoCommit);
	}

	/**
	 * Arguments are class name, ID, current edition and closed edition, the order in which
	 * PersistenceClosedEditionException supplies them.
	 */
	public static PersistenceMessage closedEditionUpdateRecordFailed(String pObjectClassName, String pObjectID, Long pCurrentEdition, Long pClosedEdition) {
		return new PersistenceMessage(PersistenceMessage_ClosedEditionUpdateRecordFailed, pObjectClassName, pObjectID, pCurrentEdition, pClosedEdition);
	}

	public static PersistenceMessage persistDeniedPersistenceStorageNotWritable() {
		return new PersistenceMessage(PersistenceMessage_StorageNotWritablePersistFailed);
	}

	/**
	 * Here the ID comes before the class name, unlike closedEditionUpdateRecordFailed; all six
	 * values are forwarded in this order.
	 */
	public static PersistenceMessage optimisticLockingFailed(String pObjectID, String pObjectClassName,
			Long pObjectRevisionID, Long pNewRevisionID,
			String otherUser, String currentUser) {
		return new PersistenceMessage(PersistenceMessage_OptimistickLockingFailed,
				pObjectID, pObjectClassName, pObjectRevisionID, pNewRevisionID,
				otherUser, currentUser);
	}

	public static PersistenceMessage referentialIntegrityViolationReferencingExist(String pObjectID, String pObjectClassName, String pReferencing) {
		return new PersistenceMessage(PersistenceMessage_RIViolationReferencingExist, pObjectID, pObjectClassName, pReferencing);
	}
	public static PersistenceMessage referentialIntegrityViolationReferencedRemoved(String pReferencedObjects) {
		return new PersistenceMessage(PersistenceMessage_RIViolationReferencedRemoved, pReferencedObjects);
	}

}
