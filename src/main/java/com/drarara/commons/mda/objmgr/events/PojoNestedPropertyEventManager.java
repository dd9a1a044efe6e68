/*
 * Tracks listeners on dotted property paths through a graph of plain objects and turns low-level
 * change events into path-level events. A registration walks the path one simple property at a
 * time: for each object reached it records which registrations listen to which property, caches
 * that property's value, and recurses into the cached value for the next segment. When an object
 * reports a changed property, registrations below the old value are removed, the cache is updated,
 * the same registrations are re-added below the new value, and each external listener gets its
 * path's old and new value. Computed properties listen to their dependency paths and are re-read
 * and propagated when those change. Collection changes are forwarded as one-element added or
 * removed sets.
 */
package com.drarara.commons.mda.objmgr.events;

import com.drarara.commons.mda.objmgr.IPojoListener;
import com.drarara.commons.mda.objmgr.PojoCollectionPropChangedEvent;
import com.drarara.commons.mda.objmgr.PojoPropChangedEvent;
import com.drarara.commons.mda.workunit.INestedPropertyEventManager;
import com.drarara.commons.util.invocation.InvocationUtils;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an <code>INestedPropertyEventManager</code>, able to listen to the
 * objects of a POJO (Plain Old Java Object) model.
 */
public class PojoNestedPropertyEventManager implements
		INestedPropertyEventManager, IPojoListener {

	public static Logger LOGGER = LoggerFactory
			.getLogger(PojoNestedPropertyEventManager.class);
	/**
	 * A distinct String instance compared with ==, so no real property value can match it; passing
	 * it as the new value makes propertyChanged re-read the property from its object.
	 */
	private static final Object UNKNOWN = new String("UNKNOWN_VALUE");

	private IComputedPropertyDependencyProvider mComputedPropertyDependencyProvider;

	/**
	 * With no provider, doCreateDependencies yields no dependencies, so no property is treated as
	 * computed and no computed-property propagation happens.
	 */
	public PojoNestedPropertyEventManager() {
		mComputedPropertyDependencyProvider = null;
	}

	public PojoNestedPropertyEventManager(
			IComputedPropertyDependencyProvider pProvider) {
		mComputedPropertyDependencyProvider = pProvider;
	}

	/**
	 * Map whose key is an observed object and whose value is an
	 * <code>ObjectListeningInfo</code> object.
	 * <p>
	 * The map implementation relies on a hash table so we need hashable objects
	 * as keys: <code>UseSameWrapper</code> ensures the object hash is based on
	 * the object identity.
	 */
	private Map<UseSameWrapper, ObjectListeningInfo> mObjectsListeningInfos = new HashMap<UseSameWrapper, ObjectListeningInfo>();

	/**
	 * Returns null when no listening info was ever created for this object.
	 */
	ObjectListeningInfo getObjectListeningInfo(Object pObject) {
		return mObjectsListeningInfos.get(new UseSameWrapper(pObject));
	}

	/**
	 * Creates and stores the info on first use, so later lookups for the same object return this
	 * same instance.
	 */
	ObjectListeningInfo getOrInitObjectListeningInfos(Object pObject) {
		UseSameWrapper wrapper = new UseSameWrapper(pObject);
		ObjectListeningInfo objListInfo = mObjectsListeningInfos.get(wrapper);
		if (objListInfo == null) {
			objListInfo = new ObjectListeningInfo(pObject);
			mObjectsListeningInfos.put(wrapper, objListInfo);
		}
		return objListInfo;
	}

	/**
	 * Map whose key is a listener registration and whose value is the
	 * cached value of the property observed.
	 */
	private Map<ListenerRegistration, Object> mCachedPropertyValue = new HashMap<ListenerRegistration, Object>();

	@Override
	public void registerNestedPropertyListener(
			IPojoNestedPropertyListener pListener, Object pObservedObject,
			String pObservedProperty) {
		LOGGER.debug("registerNestedPropertyListener {} on {}.{}", new Object[]{
				pListener, pObservedObject, pObservedProperty});

		ListenerRegistration listenerReg = new ListenerRegistration(pListener,
				pObservedObject, pObservedProperty);
		// mCachedPropertyValue also serves as the set of active external registrations, so an
		// equal registration already present is rejected here.
		if (mCachedPropertyValue.containsKey(listenerReg)) {
			throw new RuntimeException(
					MessageFormat
							.format("Listener {0} is already registered for property {1} on object {2}. Multiple registration for the same listener and object property is not supported.",
									pListener, pObservedProperty,
									pObservedObject));
		}

		// The returned value is the current value at the end of the path, or UNDEFINED_VALUE when
		// an intermediate object is null. It becomes the old value of this listener's first change
		// event.
		Object newPropertyValue = register(listenerReg, pObservedObject, new PropertyPath(pObservedProperty));
		setCachedPropertyValue(listenerReg, newPropertyValue);
	}

	/**
	 * Recursive. For "a.b" on object o, it ensures listening info for o.a, adds the registration
	 * with the path at index 0, then recurses into the cached value of o.a with index 1 ("b") and
	 * returns the cached value of b. If o.a is null it stops and returns UNDEFINED_VALUE.
	 */
	private Object register(IEventRegistration pEventRegistration, Object pCurrentObject,
			PropertyPath pPropertyPath) {
		LOGGER.trace("register {} on {}.{}", new Object[]{
				pEventRegistration, pCurrentObject, pPropertyPath});

		ObjectListeningInfo objectInfo = getOrInitObjectListeningInfos(pCurrentObject);

		String simplePropertyName = pPropertyPath.getSimplePropertyName();
		PropertyListeningInfo propInfo = objectInfo.getPropertyListeningInfo(simplePropertyName);
		// Only on the first registration of this object property is its value read and cached.
		// After that, propertyChanged keeps it current. For a computed property, the property's
		// own ComputedPropertyRegistration is registered on each dependency path of the same
		// object, so that dependency changes come back to it.
		if (propInfo == null) {
			// Create the listening info, and register the listening of the computed property on dependent simple properties
			propInfo = objectInfo.initPropertyListeningInfo(simplePropertyName,
					getValuePropertyFromObject(pCurrentObject, simplePropertyName),
					mComputedPropertyDependencyProvider);
			for (PropertyPath depProp: propInfo.getDependencies()) {
				register(propInfo.getPropRegistration(), pCurrentObject, depProp);
			}
		}
		// An equal registration and path already present only increments a count, which
		// removeListenerRegistration later decrements one step at a time.
		propInfo.addListenerRegistration(pEventRegistration, pPropertyPath);

		if (!pPropertyPath.isEndOfPath()) {
			if (propInfo.getCachedPropValue() != null) {
				return register(pEventRegistration, propInfo.getCachedPropValue(), pPropertyPath.nextPath());
			} else {
				return InvocationUtils.UNDEFINED_VALUE;
			}
		} else {
			return propInfo.getCachedPropValue();
		}
	}

	/**
	 * Mirrors register and returns quietly when no info exists, for example when the path was
	 * never walked past a null value. Once a property has no registrations left, its dependency
	 * registrations are removed and its info is dropped, so a later register reads the value
	 * afresh.
	 */
	private void unregister(IEventRegistration pEventRegistration, Object pObject, PropertyPath pUnregistrationPath) {
		LOGGER.trace("unregister {} from {}.{}", new Object[]{
				pEventRegistration, pObject, pUnregistrationPath});

		ObjectListeningInfo listeninginfo = getObjectListeningInfo(pObject);
		if (listeninginfo == null) {
			return;
		}
		String simplePropName = pUnregistrationPath.getSimplePropertyName();
		PropertyListeningInfo propInfo = listeninginfo.getPropertyListeningInfo(simplePropName);
		if (propInfo == null) {
			return;
		}
		// Descends before removing this segment, because the cached value is what locates the next
		// object in the chain.
		if (!pUnregistrationPath.isEndOfPath()) {
			Object oldNextObject = propInfo.getCachedPropValue();
			if (oldNextObject != null) {
				unregister(pEventRegistration, oldNextObject, pUnregistrationPath.nextPath());
			}
		}

		// Remove the listener from the propInfo
		propInfo.removeListenerRegistration(pEventRegistration, pUnregistrationPath);
		
		// Unregister the "propInfo is computed property" listener from its dependencies.
		if (propInfo.isEmpty()) {
			for (PropertyPath propertyPath : propInfo.getDependencies()) {
				unregister(propInfo.getPropRegistration(), pObject, propertyPath);
			}
			// This property path is no longer used, we can remove it from the object listening info
			listeninginfo.removePropertyInfo(propInfo.getPropertyName());
		}
		
	}

	@Override
	public void unregisterNestedPropertyListener(
			IPojoNestedPropertyListener pListener, Object pObservedObject,
			String pObservedProperty) {
		LOGGER.trace("unregisterNestedPropertyListener {} from {}.{}", new Object[]{
				pListener, pObservedObject, pObservedProperty});

		ListenerRegistration listenerRegistration = new ListenerRegistration(
				pListener, pObservedObject,
				pObservedProperty);

		unregister(listenerRegistration, pObservedObject, new PropertyPath(pObservedProperty));
		// Removing the cache entry lets the same listener, object and property be registered again
		// later.
		mCachedPropertyValue.remove(listenerRegistration);
	}

	@Override
	public boolean isListening() {
		// Always reports listening, regardless of whether any registration exists.
		return true;
	}

	@Override
	public void propertyChanged(PojoPropChangedEvent pEvent) {
		Object actuallyChangedObject = pEvent.getSource();
		String actuallyChangedPropertyName = pEvent.getPropertyName();
		Object actuallyChangedPropertyNewValue = pEvent.getNewVal();
		propertyChanged(actuallyChangedObject, actuallyChangedPropertyName, actuallyChangedPropertyNewValue);
	}

	/**
	 * Returns early when nothing observes this object or property. The cached value, not the
	 * event, supplies the old value, because the deeper registrations were made on that cached
	 * object.
	 */
	private void propertyChanged(Object actuallyChangedObject, String actuallyChangedPropertyName,
			Object actuallyChangedPropertyNewValue) {
		ObjectListeningInfo objectInfo = getObjectListeningInfo(actuallyChangedObject);
		if (objectInfo == null) {
			return;
		}
		PropertyListeningInfo propInfo = objectInfo.getPropertyListeningInfo(actuallyChangedPropertyName);
		if (propInfo == null) {
			return;
		}
		Object actuallyChangedPropertyOldValue = propInfo.getCachedPropValue();
		LOGGER.debug("propertyChanged {}.{} oldValue={} newValue={}", new Object[]{
				actuallyChangedObject, actuallyChangedPropertyName,
				actuallyChangedPropertyOldValue, actuallyChangedPropertyNewValue});

		// Get the value from the object if computed
		if (actuallyChangedPropertyNewValue == UNKNOWN) {
			actuallyChangedPropertyNewValue = getValuePropertyFromObject(actuallyChangedObject, actuallyChangedPropertyName);
			LOGGER.debug("Get new value from object newValue={}", new Object[]{
					actuallyChangedPropertyNewValue});
		}

		// For each listener of the changed object property:
		for (IEventRegistration eventRegistration : propInfo.getEventRegistrations()) {
			Collection<PropertyPath> propertyPaths = propInfo.getPropertyPaths(eventRegistration);

			for (PropertyPath currentPath : propertyPaths) {

				// Unregister each listener (but the end of path listener) from the old value of the changed property
				if (!currentPath.isEndOfPath()) {
					unregister(eventRegistration, actuallyChangedPropertyOldValue, currentPath.nextPath());
				}
			}
		}

		// Update the cached value.
		propInfo.setCachedPropValue(actuallyChangedPropertyNewValue);

		// For each registered string path:
		Set<PropertyListeningInfo> impactedComputedProperties = new HashSet<PropertyListeningInfo>();
		// Iterates a snapshot, because the register calls below add to registration maps, and this
		// property's own map may be among them.
		Set<IEventRegistration> eventRegistrations = new HashSet<IEventRegistration>(propInfo.getEventRegistrations());

		for (IEventRegistration eventRegistration : eventRegistrations) {
			Collection<PropertyPath> propertyPaths = propInfo.getPropertyPaths(eventRegistration);

			for (PropertyPath currentPath : propertyPaths) {
				Object newPropertyValue = null;

				// Register each listener (but the end of path) to the new value of the changed property.
				if (!currentPath.isEndOfPath()) {
					if (actuallyChangedPropertyNewValue != null) {
						newPropertyValue = register(eventRegistration, actuallyChangedPropertyNewValue,
								currentPath.nextPath());
					} else {
						newPropertyValue = InvocationUtils.UNDEFINED_VALUE;
					}
				} else {
					newPropertyValue = actuallyChangedPropertyNewValue;
				}

				if (eventRegistration instanceof ListenerRegistration) {
					// Notify the listener that its observed path changed
					ListenerRegistration externalListener = (ListenerRegistration) eventRegistration;
					// The old value comes from the per-registration cache, which holds the whole
					// path's previous value rather than this segment's.
					Object oldPropertyValue = getCachedPropertyValue(externalListener);
					setCachedPropertyValue(externalListener, newPropertyValue);
					LOGGER.debug("Notify listener {} that {}.{} changed from {} to {}", new Object[]{
							externalListener.getListener(),
							externalListener.getObservedObject(),
							externalListener.getObservedProperty(),
							oldPropertyValue,
							newPropertyValue});
					try {
						externalListener.getListener().propertyChanged(
								NestedPropChangedEvent.createPropertyChangedEvent(
										externalListener.getObservedObject(),
										externalListener.getObservedProperty(),
										oldPropertyValue,
										newPropertyValue));
					} catch (RuntimeException ex) {
						LOGGER.warn("Exception raised while calling propertyChanged() on " + externalListener.getListener() + ". Logging the error and proceeding with other listeners.", ex);
					}
				} else {
						// A computed property depends on the changed property: it has to be notified as well.
						ComputedPropertyRegistration computedPropRegistration = (ComputedPropertyRegistration) eventRegistration;
						// Collected in a set, where equality is object identity plus property
						// name, so a computed property hit through several dependencies is
						// re-evaluated once per change.
						impactedComputedProperties.add(computedPropRegistration.getPropertyListeningInfo());
				}
			}
		}
		// For each impacted computedproperty info, notify that the computedProperty has changed
		for (PropertyListeningInfo propertyListeningInfo : impactedComputedProperties) {
			LOGGER.debug("property {}.{} changed impacting {}.{}", new Object[]{
					actuallyChangedObject, actuallyChangedPropertyName,
					propertyListeningInfo.getObjectListeningInfo().getObject(),
					propertyListeningInfo.getPropertyName()});
			// The recursion re-reads the computed value and cascades through chains of computed
			// properties, each level repeating the detach, update and re-attach steps.
			propertyChanged(propertyListeningInfo.getObjectListeningInfo().getObject(),
					propertyListeningInfo.getPropertyName(), UNKNOWN);
		}
	}

	/**
	 * Delegates to InvocationUtils, which resolves either a plain or a computed property by name.
	 */
	private Object getValuePropertyFromObject(Object pObject,
			String pPropertyName) {
		return InvocationUtils.getSimpleOrComputedProperty(pObject, pPropertyName);
	}

	private void setCachedPropertyValue(ListenerRegistration pListenerRegistration, Object pNewPropertyValue) {
		mCachedPropertyValue.put(pListenerRegistration, pNewPropertyValue);
	}
	
	Object getCachedPropertyValue(ListenerRegistration pListenerRegistration) {
		return mCachedPropertyValue.get(pListenerRegistration);
	}

	/**
	 * Path registrations and cached values are left untouched here. Each registration on this
	 * collection property, whatever the rest of its path, receives a content event carrying a
	 * one-element additions or removals set.
	 */
	private void collectionPropertyChanged(Object pChangedObject, String pChangedCollectionProperty,
			Object pChangedElement, boolean pIsAddition) {

		Object actuallyChangedObject = pChangedObject;
		String actuallyChangedPropertyName = pChangedCollectionProperty;

		ObjectListeningInfo objectInfo = getObjectListeningInfo(actuallyChangedObject);
		if (objectInfo == null) {
			return;
		}
		PropertyListeningInfo propInfo = objectInfo.getPropertyListeningInfo(actuallyChangedPropertyName);
		if (propInfo == null) {
			return;
		}
		LOGGER.debug("collectionPropertyChanged {}.{} changeElement={} isAddition={}", new Object[]{
				actuallyChangedObject,
				actuallyChangedPropertyName,
				pChangedElement,
				pIsAddition});

		// Whichever set is not replaced below stays the immutable empty set, so listeners see
		// exactly one non-empty side.
		Set<?> additions = Collections.EMPTY_SET;
		Set<?> removals = Collections.EMPTY_SET;
		Set<Object> changedElement = new HashSet<Object>();
		changedElement.add(pChangedElement);
		if (pIsAddition) {
			additions = changedElement;
		} else {
			removals = changedElement;
		}

		Set<PropertyListeningInfo> impactedComputedProperties = new HashSet<PropertyListeningInfo>();
		// A snapshot of the registrations is iterated rather than the live key set.
		Set<IEventRegistration> propRegistrations = new HashSet<IEventRegistration>(propInfo.getEventRegistrations());
		// For each listener of the changed collection property:
		for (IEventRegistration eventRegistration : propRegistrations) {
			if (eventRegistration instanceof ListenerRegistration) {
				// Notify the listener that its observed path changed
				ListenerRegistration externalListener = (ListenerRegistration) eventRegistration;
				LOGGER.debug("Notify listener {} that {}.{} content changed", new Object[]{
						externalListener.getListener(),
						externalListener.getObservedObject(),
						externalListener.getObservedProperty()});
				NestedPropChangedEvent changeEvent = NestedPropChangedEvent.createCollectionContentChangedEvent(
						externalListener.getObservedObject(),
						externalListener.getObservedProperty(), additions, removals);
				try {
					externalListener.getListener().propertyChanged(changeEvent);
				} catch (RuntimeException ex) {
					LOGGER.warn("Exception raised while calling propertyChanged() on " + externalListener.getListener() + ". Logging the error and proceeding with other listeners.", ex);					
				}
			} else {
				// A computed property depends on the changed collection property: it has to be notified as well.
				ComputedPropertyRegistration computedPropRegistration = (ComputedPropertyRegistration) eventRegistration;
				impactedComputedProperties.add(computedPropRegistration.getPropertyListeningInfo());
			}
		}
		// For each impacted computedproperty info, notify that the computedProperty has changed
		for (PropertyListeningInfo propertyListeningInfo : impactedComputedProperties) {
			LOGGER.debug("property {}.{} changed impacting {}.{}", new Object[]{
					actuallyChangedObject, actuallyChangedPropertyName,
					propertyListeningInfo.getObjectListeningInfo().getObject(),
					propertyListeningInfo.getPropertyName()});
			// Dependent computed properties receive the same element change, forwarded as is
			// rather than re-reading their value, and this can cascade recursively.
			collectionPropertyChanged(propertyListeningInfo.getObjectListeningInfo().getObject(),
					propertyListeningInfo.getPropertyName(), pChangedElement, pIsAddition);
		}

	}

	@Override
	public void collectionPropertyChanged(PojoCollectionPropChangedEvent pEvent) {
		// Unpacks the event so the recursive private overload can be reused for computed
		// dependents.
		collectionPropertyChanged(pEvent.getSource(),
				pEvent.getPropertyName(),
				pEvent.getChangedElement(),
				pEvent.isAddition());

	}

}
