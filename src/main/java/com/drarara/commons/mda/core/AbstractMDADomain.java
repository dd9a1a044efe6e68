/*
 * Base for a domain that binds a domain ID to its metadata, realm factory and validation context
 * factory, all fixed at construction, and leaves the consistency checker to subclasses.
 * MDADomainManager registers domains by this ID and indexes the managed classes of their metadata.
 */
package com.drarara.commons.mda.core;

import com.drarara.commons.mda.persistence.MDAConsistencyChecker;

public abstract class AbstractMDADomain  {

    private IMDADomainMetadata mDomainMetaData;
    private IMDARealmFactory mRealmFactory;
    private IMDAValidationContextFactory mMDAValidationContextFactory;

    private String mDomainID;


    public AbstractMDADomain(String pDomainID, IMDADomainMetadata pDomainMetaData, IMDARealmFactory pRealmFactory, IMDAValidationContextFactory pMDAValidationContextFactory) {
        this.mDomainMetaData = pDomainMetaData;
        this.mRealmFactory = pRealmFactory;
        this.mMDAValidationContextFactory=pMDAValidationContextFactory;
        this.mDomainID = pDomainID;
    }

    public abstract MDAConsistencyChecker getConsistencyChecker();

	public IMDADomainMetadata getDomainMetaData() {
        return this.mDomainMetaData;
    }

    public IMDARealmFactory getRealmFactory() {
        return this.mRealmFactory;
    }

    /**
     * Asks the realm factory on every call. Whether the same realm instance comes back depends on
     * the factory, and an unaccepted qualifier may raise InvalidRealmQualifierException.
     */
    public IMDARealm getRealm(String pRealmQualifider) {
        return getRealmFactory().createRealm(pRealmQualifider);
    }

    public IMDAValidationContextFactory getMDAValidationContextFactory() {
        return this.mMDAValidationContextFactory;
    }

    public String getDomainID() {
        return this.mDomainID;
    }

}
