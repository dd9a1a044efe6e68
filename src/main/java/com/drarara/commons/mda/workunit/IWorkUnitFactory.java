package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.persistence.PersistenceLock;

/**
 * Creates work units for a user, with or without a persistence lock.
 */
public interface IWorkUnitFactory {

	public IMDADomainMetadata getDomainMetaData();
	
	public IWorkUnit createWorkUnit(String pCurrentUser, PersistenceLock pPersistenceLock);
	
	public IWorkUnit createWorkUnit(String pCurrentUser);
	
}
