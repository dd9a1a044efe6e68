package com.drarara.commons.mda.objmgr.events;

/**
 * Wraps an object so that it can be used as a hash key by identity: equals compares the wrapped
 * objects with <code>==</code> and the hash is the identity hash of the wrapped object, whatever
 * equals and hashCode the object itself defines.
 */
class UseSameWrapper {

	private final Object mObject;

	UseSameWrapper (final Object pObject) {
		mObject = pObject;
	}

	@Override
	public int hashCode () {
		return System.identityHashCode (mObject);
	}

	@Override
	public boolean equals (final Object pObj) {
		return pObj instanceof UseSameWrapper && ((UseSameWrapper) pObj).mObject == mObject;
	}
}
