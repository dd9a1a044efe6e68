package com.drarara.commons.mda.persistence;

/**
 * Lock state of a persisted MDA object, as reported by IPersistenceStatusProvider.
 */
public enum PersistenceStatus {
    /**
     * The underlying MDA object is writable within this instance.
     */
    WRITABLE,

    /**
     * The underlying MDA object is locked in another database session
     * (transaction)
     */
    LOCKED,

    /**
     * The underlying MDA object is closed. It means that a new version has been
     * created.
     */
    CLOSED;
}
