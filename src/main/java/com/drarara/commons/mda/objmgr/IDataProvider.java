package com.drarara.commons.mda.objmgr;

import java.util.Date;
import java.util.List;

/**
 * Main interface for retrieve objects <br>
 * 
 */
public interface IDataProvider {

	/**
	 * Returns the object with the given key
	 * @param pObjectClass the java class of the concerned pojo
	 * @param pObjectID the id of the requested instance
	 * @return an instance of the requested object or null
	 */
	ObjInst loadObjectByID(Class<?> pObjectClass, IDValue pObjectID);
	
	/**
	 * Returns all Objects that points to the pToObjectID using the refName.
	 * @param pRefName the name of the reference, as defined in the metamodel. Never null.
	 * @param pToObjectID the id of the referenced object. Can not be null.
	 * @see #loadObjects(Class, AbstractFilter)
	 */
	List<ObjInst> loadReferencingObjectsByParentID(String pRefName,IDValue pToObjectID );
	
	/**
	 * Returns a new ID value for the given entity type or null if the provider cannot provide
	 * one, so that the ID could be provided by another {@link IDataProvider}.
	 */
	IDValue getNewIDValue(Class<?> pObjectClass);



	
	/**
	 * Returns all instance of the given type accepted by the filter
	 * @param pObjectType the pojo to load
	 * @param pFilter the filter used to select the objects
	 * @return a list of instance
	 */
	
	List<ObjInst> loadObjects(final Class<?> pObjectType, final AbstractFilter pFilter);
	
	/**
	 * Returns the current time as known to this {@link IDataProvider}.
	 */
	Date getCurrentTime();
}
