package com.drarara.commons.mda.core;

import java.util.HashMap;
import java.util.Map;

 class MDADomain {
	private IMDADomainMetadata mDomainMetaData;
	private IMDARealmFactory mRealmFactory;
	/**
	 * Only touched inside the synchronized getRealm, which keeps this plain HashMap consistent
	 * across threads.
	 */
	private Map<String, IMDARealm> mRealmMap = new HashMap<>();
	private IMDAValidationContextFactory mMDAValidationContextFactory;

	/**
	 * Creates a MDA domain associated with specified MDA domain metadata
	 *
	 * @param pDomainMetaData
	 * @param pRealmFactory
	 * @param pMDAValidationContextFactory
	 */
	public MDADomain (IMDADomainMetadata pDomainMetaData, IMDARealmFactory pRealmFactory, IMDAValidationContextFactory pMDAValidationContextFactory) {

		this.mDomainMetaData = pDomainMetaData;
		this.mRealmFactory = pRealmFactory;
		this.mMDAValidationContextFactory = pMDAValidationContextFactory;
	}

	public IMDADomainMetadata getDomainMetaData() {
		return mDomainMetaData;
	}

	public IMDARealmFactory getRealmFactory () {
		return this.mRealmFactory;
	}

	/**
	 * Returns the realm for the given qualifier, creating and caching it on first request.
	 */
	public synchronized  IMDARealm getRealm(String pRealmQualifider) {

		IMDARealm realm = mRealmMap.get(pRealmQualifider);

		// The factory runs once per qualifier, but a null realm it returns still reads as missing,
		// so the next call asks the factory again.
		if (realm == null) {

			realm = mRealmFactory.createRealm(pRealmQualifider);
			mRealmMap.put(pRealmQualifider, realm);
		}

		return realm;
	}

	public IMDAValidationContextFactory getMDAValidationContextFactory() {
		return mMDAValidationContextFactory;
	}
}
