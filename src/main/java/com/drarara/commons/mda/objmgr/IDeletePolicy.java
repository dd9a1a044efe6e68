package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.metadata.RefDef;

/**
 * This policy can be configured into an {@link ObjMgr} to influence the {@link ObjMgr} delete cascading 
 * behavior. <br>
 * A naive implementation could substitute all cascading references
 * to "set null" references and vice-versa. Using this technique,
 * deleting "a container" (eg. a type of object that references several related objects) would
 * simply imply to set their containment references to NULL so that you can re-use the child
 * objects.
 * 
 */
public interface IDeletePolicy {

	/**
	 * Return the reference deletion behavior for the given {@link RefDef}.
	 * @param pRefDef the RefDef. Never null.
	 */
	RefDef.RefDelBehavior getDeleteBehavior(RefDef pRefDef);
}
