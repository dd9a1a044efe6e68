package com.drarara.commons.mda.persistence;

/**
 * Persistence status provider that returns always {@link PersistenceStatus#WRITABLE
 * writable} status regardless off-line/online or any such case.
 *
 */
public class AlwaysWritableStatusProvider implements IPersistenceStatusProvider {

	@Override
	public PersistenceStatus getPersistenceStatus() {
		return PersistenceStatus.WRITABLE;
	}

	/**
	 * Null means there is no lock, so callers must accept a null result.
	 */
	@Override
	public PersistenceLock getPersistenceLock() {
		// No lock
		return null;
	}

}
