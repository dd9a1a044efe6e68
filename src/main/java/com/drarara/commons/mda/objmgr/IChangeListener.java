package com.drarara.commons.mda.objmgr;

/**
 * Interface used to create a listener to an {@link ObjMgr}. Once registered on
 * an {@link ObjMgr}, an IChangeListener
 * can be used to get visibility of any data changes that occurs in the underlying
 * {@link ObjMgr}. 
 * 
 * 
 */
public interface IChangeListener {

	/**
	 * New instance has been created.
	 * @param pObjMgr the {@link ObjMgr} on which this event occurs
	 * @param newObjInst a non-null ObjInst
	 * @param newRefValueOrNull the id value of the new object, as provided by 
	 * the {@link IDataProvider#getNewIDValue(Class)} method, or null. 
	 */
	void objectCreated(ObjMgr pObjMgr, ObjInst newObjInst, IDValue newRefValueOrNull);

	/**
	 * This object property has changed.
	 * <br>This method exposes the ID value and the "ObjInst" of the object
	 * for which the property has changed.
	 * @param pObjMgr the {@link ObjMgr} on which this event occurs
	 * @param pObjInst an object instance that has its property changed -- always non null
	 * @param pID the ID of that object
	 * @param pPropertyName the name of the property
	 * @param pOldValueOrNull the old value of the property, or null if it was not set
	 * @param pNewValueOrNull the new value, or null if it has been removed
	 */
	void propertyChanged(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pID, String pPropertyName, Object pOldValueOrNull, Object pNewValueOrNull);

	/**
	 * Called when an object is removed from the {@link ObjMgr}.
	 * @param pObjMgr the {@link ObjMgr} on which this event occurs
	 * @param pRemovedObject a non-null instance of {@link ObjInst}
	 * @param pRemovedIDValue the ID of the object that was removed
	 */
	void objectRemoved(ObjMgr pObjMgr, ObjInst pRemovedObject, IDValue pRemovedIDValue);

	/**
	 * Called when a reference of an object is changed (set, added or removed) -- in other words, whenever the "referenced IDs"
	 * of an object was changed.
	 * 
	 * 
	 * @param pObjMgr the {@link ObjMgr} on which this event occurs
	 * @param pObjInst never null
	 * @param pID the id of the object
	 * @param pRefName the name of the reference being changed
	 * @param pOldParentValueOrNull the old parent (null if not set)
	 * @param pNewParentValueOrNull the new parent
	 * 
	 */
	void referenceChanged(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pID, String pRefName, IDValue pOldParentValueOrNull, IDValue pNewParentValueOrNull);
	
	/**
	 * Returns true if this {@link IChangeListener} is currently listening to events
	 * from the {@link ObjMgr} to which it is attached.
	 */
	boolean isListening();

}
