/*
 * Records that one listener observes one named property of one object, and serves as a value key
 * for that triple. Two registrations are equal when their property names are equal by value and
 * their listener and observed object are the very same instances.
 */
package com.drarara.commons.mda.objmgr.events;

class ListenerRegistration implements IEventRegistration {

	private IPojoNestedPropertyListener mListener;

	private Object mObservedObject;

	private String mObservedProperty;

	@Override
	public String toString() {
		return "ListenerReg[" + mListener + " on " + mObservedObject + "." + mObservedProperty + "]";
	}

	protected ListenerRegistration(final IPojoNestedPropertyListener pListener, final Object pObservedObject, final String pObservedProperty) {
		super();
		mListener = pListener;
		mObservedObject = pObservedObject;
		mObservedProperty = pObservedProperty;
	}

	public IPojoNestedPropertyListener getListener() {
		return mListener;
	}

	public Object getObservedObject() {
		return mObservedObject;
	}

	public String getObservedProperty() {
		return mObservedProperty;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the property, listener and object hashes, each null counting as 0. This stays
		// consistent with equals because identical references always share a hash.
		result = prime * result + (mObservedProperty == null ? 0 : mObservedProperty.hashCode());
		result = prime * result + (mListener == null ? 0 : mListener.hashCode());
		result = prime * result + (mObservedObject == null ? 0 : mObservedObject.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ListenerRegistration other = (ListenerRegistration) obj;
		// The property name is compared by value, and null matches only null.
		if (mObservedProperty == null) {
			if (other.mObservedProperty != null) {
				return false;
			}
		} else if (!mObservedProperty.equals(other.mObservedProperty)) {
			return false;
		}
		// Listener and object compare by identity rather than equals, so two distinct pojos that
		// are equal by value give distinct registrations.
		if (mListener != other.mListener) {
			return false;
		}
		if (mObservedObject != other.mObservedObject) {
			return false;
		}
		return true;
	}

}
