package com.drarara.commons.mda.persistence;

import java.util.Date;
import java.util.Objects;

/**
 * A lock held on the persisted objects by one database session, as reported by
 * {@link IPersistenceStatusProvider#getPersistenceLock()} (null there means not locked). A value
 * object: two locks are equal when their ID, user and date are equal, which is how a persistence
 * manager tells whether the lock it was given is the current one.
 */
public final class PersistenceLock {

	private final String mLockID;
	private final String mUser;
	private final Date mLockDate;

	/**
	 * @param pLockID identifies the lock (e.g. the database session holding it)
	 * @param pUser the user who holds the lock
	 * @param pLockDate when the lock was taken
	 */
	public PersistenceLock(String pLockID, String pUser, Date pLockDate) {
		mLockID = pLockID;
		mUser = pUser;
		// A plain copy, so a Timestamp and a Date of the same millisecond compare equal.
		mLockDate = pLockDate == null ? null : new Date(pLockDate.getTime());
	}

	public String getLockID() {
		return mLockID;
	}

	public String getUser() {
		return mUser;
	}

	public Date getLockDate() {
		return mLockDate == null ? null : new Date(mLockDate.getTime());
	}

	@Override
	public boolean equals(Object pOther) {
		if (this == pOther) {
			return true;
		}
		if (!(pOther instanceof PersistenceLock)) {
			return false;
		}
		PersistenceLock other = (PersistenceLock) pOther;
		return Objects.equals(mLockID, other.mLockID) && Objects.equals(mUser, other.mUser) && Objects.equals(mLockDate, other.mLockDate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mLockID, mUser, mLockDate);
	}

	@Override
	public String toString() {
		return "PersistenceLock[id=" + mLockID + ", user=" + mUser + ", date=" + mLockDate + "]";
	}
}
