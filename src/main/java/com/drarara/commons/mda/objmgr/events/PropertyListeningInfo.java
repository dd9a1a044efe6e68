package com.drarara.commons.mda.objmgr.events;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Listening state of one property of one observed object: the registrations with their counted
 * paths, the cached value, and the registration used to follow dependencies when the provider
 * lists any.
 */
class PropertyListeningInfo {

	/**
	 * References all the string paths registered on the object for this
	 * property.
	 * <p>
	 * For each "listener registration": We store a map of registered paths,
	 * associated with the number of times the path has been registered (e.g.
	 * for two different nested properties starting with the same path: The
	 * number tells us how many time the sub path has been registered and should
	 * be unregistered).
	 */
	private Map<IEventRegistration, Map<PropertyPath, Integer>> mEventRegistrationPaths = new HashMap<IEventRegistration, Map<PropertyPath, Integer>>();

	/**
	 * The value of the property at the time when property changes are notified
	 * by the object.
	 * <p>
	 * This value is used to notify the listener with the new value and to
	 * register/unregister the string paths (to the the right object instances).
	 * <p>
	 * When the endOfPath registration is added for a new listener, this
	 * mCachedPropValue is the value given to the listener.
	 */
	private Object mCachedPropValue;

	private ObjectListeningInfo mObjectListeningInfo;
	
	private String mPropertyName;
	private PropertyPath[] mDependencies;
	private ComputedPropertyRegistration mPropertyListeningInfoRegistration;
	private IComputedPropertyDependencyProvider mDependencyProvider;


	/**
	 * Empty when the registration is unknown; otherwise a live view of that registration's paths.
	 */
	protected Collection<PropertyPath> getPropertyPaths(IEventRegistration pListenerRegistration) {
		Map<PropertyPath, Integer> propertyPaths = mEventRegistrationPaths.get(pListenerRegistration);
		if (propertyPaths == null) {
			return Collections.emptySet();
		} else {
			return propertyPaths.keySet();
		}
	}
	
	/**
	 * Live key set. Callers that may register or unregister while iterating must copy it first.
	 */
	Set<IEventRegistration> getEventRegistrations() {
		return mEventRegistrationPaths.keySet();
	}

	boolean contains(IEventRegistration pListenerRegistration) {
		return mEventRegistrationPaths.containsKey(pListenerRegistration);
	}

	ObjectListeningInfo getObjectListeningInfo() {
		return mObjectListeningInfo;
	}
	
	String getPropertyName() {
		return mPropertyName;
	}
	
	protected PropertyListeningInfo(ObjectListeningInfo pObjectListeningInfo,
			String pPropertyName, IComputedPropertyDependencyProvider pDependencyProvider) {
		mObjectListeningInfo = pObjectListeningInfo;
		mPropertyName = pPropertyName;
		mDependencyProvider = pDependencyProvider;
	}

	/**
	 * Registers the listener for a string path on the property. If the listener
	 * was already registered on the same path, the number of registration is
	 * incremented.
	 * 
	 * @param pListener
	 *            The external listener
	 * @param pPropertyPath
	 *            The 'string path' registered
	 */
	void addListenerRegistration(IEventRegistration pListener, PropertyPath pPropertyPath) {
		Map<PropertyPath, Integer> paths = mEventRegistrationPaths.get(pListener);
		if (paths == null) {
			paths = new HashMap<PropertyPath, Integer>();
			mEventRegistrationPaths.put(pListener, paths);
		}
		Integer count = paths.get(pPropertyPath);
		if (count == null) {
			paths.put(pPropertyPath, 1);
		} else {
			count = count + 1;
			paths.put(pPropertyPath, count);
		}
	}

	/**
	 * Removes a 'string path' registration for the listener. The number of
	 * registration for the path decremented. If it becomes zero, the path is
	 * removed from the list of paths registered for the listener. If the
	 * listener is no longer registered on any path, the listener is not
	 * referenced for the property listening info.
	 * 
	 * @param pListener
	 *            The external listener
	 * @param pPropertyPath
	 *            The 'string path' registered
	 */
	void removeListenerRegistration(IEventRegistration pListener, PropertyPath pPropertyPath) {
		Map<PropertyPath, Integer> paths = mEventRegistrationPaths.get(pListener);
		if (paths != null) {
			Integer count = paths.get(pPropertyPath);
			if (count != null) {
				if (count == 1) {
					paths.remove(pPropertyPath);
				} else {
					count = count - 1;
					paths.put(pPropertyPath, count);
				}
			}
			// The registration is dropped once it has no path left, which is what lets isEmpty
			// report the info as unused.
			if (paths.isEmpty()) {
				mEventRegistrationPaths.remove(pListener);
			}
		}
	}
	
	void setCachedPropValue(Object pPropertyValue) {
		mCachedPropValue = pPropertyValue;
	}
	
	Object getCachedPropValue() {
		return mCachedPropValue;
	}
	
	@Override
	public String toString() {
		return "[" + mObjectListeningInfo.getObject() + "." + mPropertyName + "] : " + getEventRegistrations().toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the identity of the observed object, matching the equals below and the identity
		// keys of the manager. Infos for equal but distinct objects therefore stay apart.
		result = prime * result
				+ System.identityHashCode(mObjectListeningInfo.getObject());
		result = prime * result
				+ ((mPropertyName == null) ? 0 : mPropertyName.hashCode());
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
		PropertyListeningInfo other = (PropertyListeningInfo) obj;
		if (mObjectListeningInfo.getObject() != other.mObjectListeningInfo.getObject())
			return false;
		if (mPropertyName == null) {
			if (other.mPropertyName != null)
				return false;
		} else if (!mPropertyName.equals(other.mPropertyName))
			return false;
		return true;
	}

	boolean isEmpty() {
		return mEventRegistrationPaths.isEmpty();
	}

	private final static PropertyPath[] EMPTY_DEPENDENCIES = new PropertyPath[0];
	
	/**
	 * Computed once and cached. The provider is queried with the object's runtime class and must
	 * return a non-null array.
	 */
	public PropertyPath[] getDependencies() {
		if (mDependencies == null) {
			mDependencies = doCreateDependencies(mDependencyProvider);
		}
		return mDependencies;
	}
	
	/**
	 * Calling this triggers the provider lookup if it has not happened yet.
	 */
	boolean isComputedProperty() {
		if (getDependencies().length != 0) {
		 	return true;
		} else {
			return false;
		}
	}

	private PropertyPath[] doCreateDependencies(IComputedPropertyDependencyProvider pComputedPropertyDependencyProvider) {
		if (pComputedPropertyDependencyProvider == null) {
			return EMPTY_DEPENDENCIES;
		} else {
			String[] propDependecies = pComputedPropertyDependencyProvider.getDependencies(
					getObjectListeningInfo().getObject().getClass(),
					getPropertyName());
			if (propDependecies.length == 0) {
				return EMPTY_DEPENDENCIES;
			} else {
				PropertyPath[] pathDependencies = new PropertyPath[propDependecies.length];
				for (int i = 0; i < pathDependencies.length; i++) {
					pathDependencies[i] = new PropertyPath(propDependecies[i]);					
				}
				return pathDependencies;
			}
		}
	}

	/**
	 * This is always the same instance, so the registration added to the dependencies in register
	 * is the one removed in unregister.
	 */
	public IEventRegistration getPropRegistration() {
		if (mPropertyListeningInfoRegistration == null) {
			mPropertyListeningInfoRegistration = new ComputedPropertyRegistration(this);
		}
		return mPropertyListeningInfoRegistration;
	}
	
}
