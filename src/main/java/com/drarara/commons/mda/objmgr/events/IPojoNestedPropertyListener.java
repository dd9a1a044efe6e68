package com.drarara.commons.mda.objmgr.events;

/**
 * Interface to implement when a component wants to listen to property change on any pojo.
 */
public interface IPojoNestedPropertyListener {
	/**
	 * Called when an event occurs.
	 * 
	 * @param pEvent the event
	 */
    void propertyChanged(final NestedPropChangedEvent pEvent);
}
