/*
 * Holds the listening state of one observed object: a map from property name to
 * PropertyListeningInfo, with at most one info per name. Callers create entries lazily, drop them
 * by name and use isEmpty to see when nothing is still listened on the object.
 */
package com.drarara.commons.mda.objmgr.events;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ObjectListeningInfo {

	private Map<String, PropertyListeningInfo> mPropertyListeningInfos = new HashMap<>();

	private Object mObject;

	ObjectListeningInfo (final Object pObject) {
		mObject = pObject;
	}

	Object getObject () {
		return mObject;
	}

	PropertyListeningInfo getPropertyListeningInfo (final String pPropName) {
		return mPropertyListeningInfos.get (pPropName);
	}

	/**
	 * Get-or-create. The given value seeds the cached value only when the info is new; on a later
	 * call for the same name it is ignored and the existing info is returned.
	 */
	PropertyListeningInfo initPropertyListeningInfo (final String pSimplePropertyName, final Object pPropertyValue, final IComputedPropertyDependencyProvider pDependencyProvider) {
		PropertyListeningInfo info = mPropertyListeningInfos.get (pSimplePropertyName);
		if (info == null) {
			info = new PropertyListeningInfo (this, pSimplePropertyName, pDependencyProvider);
			info.setCachedPropValue (pPropertyValue);
			mPropertyListeningInfos.put (pSimplePropertyName, info);
		}
		return info;
	}

	/**
	 * True once every property info has been removed or none was ever created.
	 */
	boolean isEmpty () {
		return mPropertyListeningInfos.isEmpty ();
	}

	void removePropertyInfo (final String pPropertyName) {
		mPropertyListeningInfos.remove (pPropertyName);
	}

	@Override
	public String toString () {
		final StringBuilder sb = new StringBuilder ();
		if (!mPropertyListeningInfos.isEmpty ()) {
			// Needs a non-null object, since its toString is called here and in the empty branch.
			sb.append ("EventRegistrations for ").append (mObject.toString ()).append (":\n");
			final Set<String> props = mPropertyListeningInfos.keySet ();
			for (final String listenedProp : props) {
				// Writes one line per listened property, showing the registrations held by its
				// info.
				sb.append ("\t").append (listenedProp).append (":").append (mPropertyListeningInfos.get (listenedProp).getEventRegistrations ()).append ("\n");
			}
		} else {
			sb.append ("0 listeners for ").append (mObject.toString ());
		}
		return sb.toString ();
	}
}
