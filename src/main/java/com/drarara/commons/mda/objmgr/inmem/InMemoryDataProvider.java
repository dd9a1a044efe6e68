/*
 * Serves object instances from three hash maps that addObjInst fills: one by managed root class
 * plus ID, one by reference name plus referenced ID, and one by class name for every ascendant the
 * metamodel reports. Every load method only reads these indexes, and the class has no code that
 * removes entries. Adding the same instance twice replaces its ID entry but appends it again to
 * the reference and class lists.
 */
package com.drarara.commons.mda.objmgr.inmem;

import com.drarara.commons.mda.metadata.IDDef;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.AbstractFilter;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.IDataProvider;
import com.drarara.commons.mda.objmgr.ObjInst;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This is an IDataProvider that keeps its ObjInsts in memory.
 *
 */
public class InMemoryDataProvider implements IDataProvider {

	/**
	 * Supplies root classes, outgoing references, ascendants and ID definitions for indexing and
	 * ID creation.
	 */
	protected MetaModel mMetaModel;
	
	public InMemoryDataProvider(MetaModel pMetaModel) {
		mMetaModel = pMetaModel;
	}
	
	/**
	 * Keyed by the class from getManagedRootClass, not by the concrete class, so loadObjectByID
	 * must normalise its class the same way.
	 */
	private Map<ByIDKey, ObjInst> mObjByIds = new HashMap<ByIDKey, ObjInst>();
	
	/**
	 * For each reference name and parent ID, the objects that point to that parent through that
	 * reference.
	 */
	private Map<ByParentIdKey, List<ObjInst>> mObjByParentIds = new HashMap<ByParentIdKey, List<ObjInst>>();

	/**
	 * Keyed by Class.getName() of each ascendant, so one instance appears in several lists.
	 */
	private Map <String, List<ObjInst>> mPerClassNameList = new HashMap<>();
	
	public void addAllObjInst(Collection<ObjInst> pObjInsts) {
		for (ObjInst objInst : pObjInsts) {
			addObjInst(objInst);
		}
	}
	
	public void addObjInst(ObjInst pObjInst) {
		// A later instance with the same root class and ID overwrites the earlier one here.
		ByIDKey id = new ByIDKey(mMetaModel.getManagedRootClass( pObjInst.getObjectClass()), pObjInst.getIDValue());
		mObjByIds.put(id, pObjInst);
		
		Class<?> objClass = pObjInst.getObjectClass();
		for (RefDef ref : mMetaModel.getReferencedClasses(objClass)) {
			IDValue toObjectId = pObjInst.getReferencedID(ref);
			// Unset or null-valued references are not indexed, so such objects never come back
			// from loadReferencingObjectsByParentID.
			if (toObjectId != null && !toObjectId.isNull()) {
				ByParentIdKey byParentKey = new ByParentIdKey(ref.getRefName(),toObjectId);
				List<ObjInst> referencingThiParentList = mObjByParentIds.get(byParentKey);
				if (referencingThiParentList == null) {
					referencingThiParentList = new ArrayList<>();
					mObjByParentIds.put(byParentKey, referencingThiParentList);
				}
				referencingThiParentList.add(pObjInst);
			}
		}
		
		
		// The instance is appended under every class that getClassAscendants returns, which lets
		// loadObjects answer for a superclass name.
		List<Class<?>> ascendant = mMetaModel.getClassAscendants(objClass);
		for (Class<?> parentClass : ascendant) {
			List<ObjInst> objInstList = mPerClassNameList.get(parentClass.getName());
			if (objInstList == null) {
				objInstList = new ArrayList<>();
				mPerClassNameList.put(parentClass.getName(), objInstList);
			}
			objInstList.add(pObjInst);
		}
	}

	@Override
	public ObjInst loadObjectByID(Class<?> pObjectClass, IDValue pObjectID) {
		// The class is normalised to its managed root class, matching how addObjInst built the
		// key. An absent key yields null.
		ByIDKey byIDKey = new ByIDKey(mMetaModel.getManagedRootClass( pObjectClass), pObjectID);
		ObjInst result = mObjByIds.get(byIDKey);
		return result;
	}

	@Override
	public List<ObjInst> loadReferencingObjectsByParentID(String pRefName, IDValue pToObjectID) {
		ByParentIdKey byParentKey = new ByParentIdKey(pRefName,pToObjectID);
		List<ObjInst> list = mObjByParentIds.get(byParentKey);
		// An unknown parent or reference gives an immutable empty list, not null.
		if (list == null) {
			return Collections.emptyList();
		}
		return list;
	}


	@Override
	public Date getCurrentTime() {
		return new Date();
	}
	
	@Override
	public IDValue getNewIDValue(Class<?> pObjectClass) {
		Map<PropDef,Object> retval = new HashMap<>();
		IDDef idDef = mMetaModel.getIDDef(pObjectClass);
		for (PropDef propdef : idDef.getPropDefs()) {
			retval.put(propdef, UUID.randomUUID());
		}
		return new IDValue(retval);
	}

	@Override
	public List<ObjInst> loadObjects(Class<?> pObjectClass,AbstractFilter pFilter) {
		// The lookup matches the exact class name, which holds the instances of that class and its
		// subclasses.
		List<ObjInst> result = mPerClassNameList.get(pObjectClass.getName());
		if (result == null) {
			return new ArrayList<>();
		}
		// Filtering works on this copy, so removing rejected instances leaves the index list
		// intact.
		result = new ArrayList<>(result);
		if (pFilter != null) {
			Iterator<ObjInst> iterator = result.iterator();
			while (iterator.hasNext()) {
				ObjInst objInst = iterator.next();
				if (!pFilter.accepts(objInst)) {
					iterator.remove();
				}
			}
			return result;
		}
		return result;
	}
	
	/**
	 * @return All handled object instances
	 */
	public Collection<ObjInst> getObjInsts() {
		// Returns the HashMap's values view, with one instance per distinct root class and ID key.
		return mObjByIds.values();
	}

	/**
	 * Adds all of the given object instances
	 * @param pObjInsts Object instances.
	 */
	public void addObjInsts(List<ObjInst> pObjInsts) {
		for (ObjInst inst : pObjInsts) {
			addObjInst(inst);
		}
		
	}

	

}
