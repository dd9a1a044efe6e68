/*
 * Read-only view of one pending change to an object. It gives the object, its ID and manager, the
 * names of changed properties and references, and whether it is a second-pass update.
 */
package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;

import java.util.Collection;
import java.util.Set;

public interface IChangedInst {
	
	public ObjMgr getObjMgr();
	
	public IDValue getIDValue();
	
	public ObjInst getObjInst();

	public Set<String> getChangedPropNames();
	
	public Collection<IDValue> getChangedReferencedIDs();
	
	public Set<String> getChangedRefNames();
	
	public boolean isSecondPass();
}
