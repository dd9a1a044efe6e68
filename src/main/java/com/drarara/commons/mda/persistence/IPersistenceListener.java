package com.drarara.commons.mda.persistence;

import java.util.Collection;

/**
 * Receives one call per successful persist, with the changed instances split into inserts, updates
 * and deletes.
 */
public interface IPersistenceListener {
	/**
	 * Called by an IPersistenceMgr after having successfully persisted objects
	 * 
	 * The listener can be used to flush or reset a caching mechanism.
	 * The changes provide a way to identify the created/updated/deleted objects
	 * 
	 * @param pInserts
	 * @param pUpdates
	 * @param pDeletes
	 */
	public void changesPersisted(Collection<IChangedInst> pInserts, Collection<IChangedInst> pUpdates, Collection<IChangedInst> pDeletes);
}
