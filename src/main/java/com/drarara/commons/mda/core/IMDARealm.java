package com.drarara.commons.mda.core;

import com.drarara.commons.mda.persistence.PersistenceLock;
import com.drarara.commons.mda.workunit.IWorkUnitFactory;
import com.drarara.commons.mda.workunit.WorkUnit;

/**
 * This interface describes services that must be offered by the Realm
 * 
 *
 */
public interface IMDARealm extends IWorkUnitFactory {
    
	
	/**
	 * Creates a work unit for the user pCurrentUser and bound to the given persistence lock.
	 */
	public WorkUnit createWorkUnit(String pCurrentUser, PersistenceLock pPersistenceLock);
    
	
    /**
     * 
     * @return the Realm ID (Domain + Realm qualifier :)
     */
    public RealmID getRealmID();

}
