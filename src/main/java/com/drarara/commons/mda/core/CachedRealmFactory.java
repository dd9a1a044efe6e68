/*
 * Realm factory that builds each realm once per qualifier through the subclass's doCreateRealm,
 * then returns the cached instance.
 */
package com.drarara.commons.mda.core;

import java.util.HashMap;
import java.util.Map;

public abstract class CachedRealmFactory implements IMDARealmFactory {

	private Map<String, IMDARealm> mRealmMap;


	protected abstract IMDARealm doCreateRealm(String pRealmQualifier);
	
	public CachedRealmFactory() {
		mRealmMap = new HashMap<String, IMDARealm>();
	}
	
	/**
	 * Synchronized so concurrent callers share one realm; if doCreateRealm throws, nothing is
	 * cached.
	 */
	@Override
	public synchronized IMDARealm createRealm(String pRealmQualifier) throws InvalidRealmQualifierException {
		IMDARealm lRealm = mRealmMap.get(pRealmQualifier);
		if (lRealm == null) {
			lRealm = doCreateRealm(pRealmQualifier);
			mRealmMap.put(pRealmQualifier, lRealm);
		}
		return lRealm;
	}
}
