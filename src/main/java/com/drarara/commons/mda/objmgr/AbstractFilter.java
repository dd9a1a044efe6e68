package com.drarara.commons.mda.objmgr;

/**
 * Base class for any filter that be applied to the {@link ObjMgr} in order to select objects.
 * A filter must know how to evaluate on a {@link ObjInst} if said object must be returned or not.
 * 
 */
public abstract class AbstractFilter {

	/**
	 * Returns true to keep the object in the result and false to drop it.
	 */
	public abstract boolean accepts(final ObjInst pObjInst);

};
