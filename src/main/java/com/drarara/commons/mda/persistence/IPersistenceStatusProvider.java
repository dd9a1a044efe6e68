package com.drarara.commons.mda.persistence;

/**
 * Reports whether the underlying object is writable, locked by another session, or closed.
 */
public interface IPersistenceStatusProvider {
    /**
     * Returns the persistence status.
     * 
     * @return
     */
    public PersistenceStatus getPersistenceStatus();

    /**
     * Returns the informations about the lock.
     * 
     * @return the persistence lock or null if not locked.
     */
    public PersistenceLock getPersistenceLock();
}
