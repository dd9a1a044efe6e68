package com.drarara.commons.mda.core;

import javax.sql.DataSource;

/**
 * This interface describes how to create Realm.
 * 
 */
public interface IMDARealmFactory {
    
	/**
	 * 
	 * @param pRealmQualifier the qualifier of the realm within the domain
	 * @return the IMDARealm
	 * @throws InvalidRealmQualifierException
	 */
	public IMDARealm createRealm(String pRealmQualifier) throws InvalidRealmQualifierException ;
	
    /**
     * Deprecated; MDADomainManager obtains realms only through createRealm.
     */
    @Deprecated
    public DataSource getDataSource();

}
