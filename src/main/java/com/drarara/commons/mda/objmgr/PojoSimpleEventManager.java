package com.drarara.commons.mda.objmgr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Simple POJO Event Manager.<br>
 * Each property can have multiple observing listeners.
 */
public class PojoSimpleEventManager implements IPojoListener {

	/**
	 * Listener registry of one observed object, keyed by property name.
	 */
	private class ObserveredObjectInfo {
		/** List of registered listeners, per property */
		private Map<String, Set<IPojoListener>> mRegisteredListeners = new HashMap<String, Set<IPojoListener>>();

		/**
		 * Registers an observing listener for the given property.<br>
		 * The property can have multiple listeners.
		 * 
		 * @param pObservedPropertyName
		 *          The property to observe.
		 * @param pObservingListener
		 *          The listener to notify.
		 */
		private void addObservingListener(String pObservedPropertyName, IPojoListener pObservingListener) {
			if (!mRegisteredListeners.containsKey(pObservedPropertyName)) {
				// One set is created per property on first registration; registering the same
				// listener twice for a property notifies it only once.
				mRegisteredListeners.put(pObservedPropertyName, new HashSet<IPojoListener>());
			}
			Set<IPojoListener> observingLsnrs = mRegisteredListeners.get(pObservedPropertyName);
			observingLsnrs.add(pObservingListener);
		}

		/**
		 * Removes an observing listener for the given property.<br>
		 * The property can have multiple listeners.
		 * 
		 * @param pObservedPropertyName
		 *          The property to observe.
		 * @param pObservingListener
		 *          The listener to notify.
		 */
		private void removeObservingListener(String pObservedPropertyName, IPojoListener pObservingListener) {
			Set<IPojoListener> observingLsnrs = mRegisteredListeners.get(pObservedPropertyName);
			if (observingLsnrs != null) {
				// An unknown property or listener is ignored. An emptied set stays in the map, so
				// the property still counts as observed and notifies nobody.
				observingLsnrs.remove(pObservingListener);
			}
		}

		/**
		 * Returns the listeners currently observing a given property.
		 * 
		 * @param pObservedPropertyName
		 *          The property observed for the registered listener(s).
		 */
		private Set<IPojoListener> getObservervingListeners(String pObservedPropertyName) {
			// Returns null for a property that was never registered.
			return mRegisteredListeners.get(pObservedPropertyName);
		}

		/**
		 * Returns the names of the observed properties.
		 * 
		 * @return a set of property names.
		 */
		private Set<String> getObservedPropertyNames() {
			return mRegisteredListeners.keySet();
		}
	}

	/** List of observed objects. */
	private Map<Object, ObserveredObjectInfo> mObservedObjects = new HashMap<Object, ObserveredObjectInfo>();

	/**
	 * Forwards the property change event to every registered observing listeners for this property.
	 */
	@Override
	public void collectionPropertyChanged(PojoCollectionPropChangedEvent pEvent) {
		Object source = pEvent.getSource();
		if (!mObservedObjects.containsKey(source)) {
			// this object is not observed
			return;
		}
		String currentPropName = pEvent.getPropertyName();
		ObserveredObjectInfo info = mObservedObjects.get(source);
		// This guard keeps the loop below from iterating a null set.
		if (!info.getObservedPropertyNames().contains(currentPropName)) {
			// this property isn't observed
			return;
		}

		Set<IPojoListener> observingListeners = info.getObservervingListeners(currentPropName);
		// Listeners run in no defined order. A listener must not register or unregister for the
		// same property during this callback, or the iteration throws
		// ConcurrentModificationException.
		for (IPojoListener observer : observingListeners) {
			observer.collectionPropertyChanged(pEvent);
		}
	}

	@Override
	public boolean isListening() {
		// This manager always reports that it is listening.
		return true;
	}

	/**
	 * Forwards the property change event to every registered observing listeners for this property.
	 */
	@Override
	public void propertyChanged(PojoPropChangedEvent pEvent) {
		Object source = pEvent.getSource();
		if (!mObservedObjects.containsKey(source)) {
			// this object is not observed
			return;
		}
		String currentPropName = pEvent.getPropertyName();
		ObserveredObjectInfo info = mObservedObjects.get(source);
		if (!info.getObservedPropertyNames().contains(currentPropName)) {
			// this property isn't observed
			return;
		}

		Set<IPojoListener> observingListeners = info.getObservervingListeners(currentPropName);
		for (IPojoListener observer : observingListeners) {
			// Same ordering and reentrancy rule as for collection changes.
			observer.propertyChanged(pEvent);
		}
	}

	/**
	 * Registers an object to observe and the property to observe.
	 * 
	 * @param pObservingListener
	 *          The listener to apply.
	 * @param pObservedObject
	 *          The observed object.
	 * @param pObservedProperty
	 *          The observed property.
	 */
	public void registerSimplePropertyListener(IPojoListener pObservingListener, Object pObservedObject, String pObservedProperty) {
		ObserveredObjectInfo info;
		// Observed objects are matched by equals and hashCode; equal objects share one registry,
		// and an object whose hash changes after registration is no longer found.
		if (mObservedObjects.containsKey(pObservedObject)) {
			info = mObservedObjects.get(pObservedObject);
		} else {
			info = new ObserveredObjectInfo();
			mObservedObjects.put(pObservedObject, info);
		}

		info.addObservingListener(pObservedProperty, pObservingListener);

	}

	/**
	 * Removes an observing listener for the given object and property.
	 * 
	 * @param pObservingListener
	 *          The listener to apply.
	 * @param pObservedObject
	 *          The observed object.
	 * @param pObservedProperty
	 *          The observed property.
	 */
	public void unregisterSimplePropertyListener(IPojoListener pObservingListener, Object pObservedObject, String pObservedProperty) {
		// An unregistered object is ignored.
		if (mObservedObjects.containsKey(pObservedObject)) {
			ObserveredObjectInfo info = mObservedObjects.get(pObservedObject);
			// The object's entry is kept even when no listener remains.
			info.removeObservingListener(pObservedProperty, pObservingListener);
		}
	}

}
