/*
 * Pairs a domain ID with a realm qualifier and is used as a value key. Neither field changes after
 * construction. Equality and hash code depend on both strings and on the exact runtime class.
 * toString joins the two with a colon, so domain "crm" and qualifier "eu" give "crm:eu".
 */
package com.drarara.commons.mda.core;

public class RealmID {

	private String mDomainID;
	private String mRealmQualifier;

	/**
	 * Both parts are required, and a null in either throws IllegalArgumentException.
	 */
	public RealmID(String pDomainID, String pRealmQualifier) {
		if (pDomainID == null) {
			throw new IllegalArgumentException("DomainID cannot be null");
		} else {
			if (pRealmQualifier == null) {
				throw new IllegalArgumentException(
						"RealmQualifier cannot be null");
			} else {
				this.mDomainID = pDomainID;
				this.mRealmQualifier = pRealmQualifier;
			}
		}
	}

	public String getDomainID() {
		return mDomainID;
	}

	
	/**
	 * A Realm qualifier identifies a realm within its domain
	 * @return the realm qualifier
	 * @see IMDARealmFactory#createRealm(String)
	 */
	public String getRealmQualifier() {
		return mRealmQualifier;
	}

	@Override
	public int hashCode() {
		// Combines the hashes as 31 * (31 + hash(domain)) + hash(qualifier), so equal IDs give
		// equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mDomainID == null) ? 0 : mDomainID.hashCode());
		result = prime * result
				+ ((mRealmQualifier == null) ? 0 : mRealmQualifier.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RealmID lOther = (RealmID) obj;
		if (mDomainID == null) {
			if (lOther.mDomainID != null)
				return false;
		} else if (!mDomainID.equals(lOther.mDomainID))
			return false;
		if (mRealmQualifier == null) {
			if (lOther.mRealmQualifier != null)
				return false;
		} else if (!mRealmQualifier.equals(lOther.mRealmQualifier))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return mDomainID + ":" + mRealmQualifier;
	}

}
