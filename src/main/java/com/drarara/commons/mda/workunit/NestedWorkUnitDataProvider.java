/*
 * Every load method funnels into getConsistentObjects. That method queries the parent work unit
 * and converts each result into an ObjInst snapshot built from the parent's object manager. It
 * drops objects this unit recorded as deleted or updated, then appends the recorded inserts and
 * updates that match the requested class and filter. New IDs and the current time come from the
 * parent. The parent work unit is held, not copied, so every load reflects the parent's current
 * state.
 */
package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.AbstractFilter;
import com.drarara.commons.mda.objmgr.AndFilter;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.IDataProvider;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.PropFilter;
import com.drarara.commons.mda.objmgr.RefFilter;
import com.drarara.commons.mda.persistence.IChangedInst;
import com.drarara.commons.mda.persistence.IDBChangeListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This data provider loads the data from a parent work unit and reconciles it
 * with the changes (I/U/D) recorded in the provided change listener.
 *
 */
public class NestedWorkUnitDataProvider implements IDataProvider {

	private WorkUnit mParentWorkUnit;
	private MetaModel mMetaModel;
	private ObjMgr mParentObjMgr;
	private IDBChangeListener mChangeListener;

	public NestedWorkUnitDataProvider(WorkUnit pParentWorkUnit, IDBChangeListener pChangeListener) {
		this.mParentWorkUnit = pParentWorkUnit;
		this.mMetaModel = pParentWorkUnit.getMetadataProvider().getMetaModel();
		this.mParentObjMgr = pParentWorkUnit.getObjMgr();
		this.mChangeListener = pChangeListener;
	}

	@Override
	public IDValue getNewIDValue(Class<?> pObjectClass) {
		// IDs come from the same source as the parent's, so objects created in the nested unit get
		// IDs from the parent's sequence.
		return mParentWorkUnit.getDataProvider().getNewIDValue(pObjectClass);
	}

	@Override
	public ObjInst loadObjectByID(Class<?> pObjectClass, IDValue pObjectID) {
		// A null ID, or one whose isNull() is true, is treated as not found, and no query is made.
		if (pObjectID == null || pObjectID.isNull()) {
			return null;
		} else {
			// The ID becomes an AND of EQUALS filters, one per ID property. For example, an ID
			// with a=1 and b=2 becomes a EQUALS 1 AND b EQUALS 2, so composite IDs are matched on
			// every part.
			List<PropFilter> idPropFilters = new ArrayList<>();
			for (Map.Entry<PropDef, Object> entry: pObjectID.getIdPropValues().entrySet()) {
				idPropFilters.add(new PropFilter(entry.getKey().getName(), PropFilter.Operator.EQUALS, entry.getValue()));
			}
			AndFilter idFilter = new AndFilter(idPropFilters.toArray(new PropFilter[idPropFilters.size()]));
			List<ObjInst> objInsts = getConsistentObjects(pObjectClass, idFilter);
			// Only the first match is returned, or null when nothing matches.
			return objInsts == null ? null : (objInsts.size() == 0 ? null : objInsts.get(0));
		}
	}

	@Override
	public List<ObjInst> loadObjects(Class<?> pObjectClass, AbstractFilter pFilter) {
		return getConsistentObjects(pObjectClass, pFilter);
	}

	@Override
	public List<ObjInst> loadReferencingObjectsByParentID(String pRefName, IDValue pToObjectID) {
		// The referencing objects are those of the reference's from-class whose reference named
		// pRefName points to pToObjectID.
		RefDef refDef = mMetaModel.getRefDefs().get(pRefName);
		RefFilter refFilter = new RefFilter(pRefName, pToObjectID);
		return getConsistentObjects(refDef.getFromClass(), refFilter);
	}

	/**
	 * Result order: parent objects first, then recorded inserts, then recorded updates. For
	 * example, if the parent returns A and B, B was updated locally and C was inserted, the result
	 * is A, C, B', where B' is the recorded version of B.
	 */
	private List<ObjInst> getConsistentObjects(Class<?> pObjectClass, AbstractFilter pFilter) {
		List<ObjInst> objInsts = new ArrayList<>();
		Collection<?> objs = mParentWorkUnit.getObjects(pObjectClass, pFilter);
		for (Object o: objs) {
			ObjInst objInst = convertObjectToObjInst(o);
			// do not add removed objects or updated objects.
			if (!mChangeListener.isDeletedIDValue(objInst.getIDValue()) && !mChangeListener.isUpdatedIDValue(objInst.getIDValue())) {
				objInsts.add(objInst);
			}
		}
		reconcilePostLoad(pObjectClass, objInsts, pFilter);
		return objInsts;
	}

	/**
	 * Takes a snapshot using the object's runtime class, so properties and references declared for
	 * a subclass are included. Referenced objects are stored by ID, not by instance.
	 */
	private ObjInst convertObjectToObjInst(Object pObject) {
		Class<?> actualObjClass = pObject.getClass();
		Map<PropDef, Object> propVals = new HashMap<>();
		Map<RefDef, IDValue> referencedRefIDs = new HashMap<>();
		for (PropDef pdef: mMetaModel.getPropDefs(actualObjClass)) {
			propVals.put(pdef, mParentObjMgr.getPropVal(pObject, pdef.getName()));
		}
		for (RefDef refdef: mMetaModel.getReferencedClasses(actualObjClass)) {
			Object referenced = mParentObjMgr.getReferencedObject(refdef.getRefName(), pObject);
			if (referenced != null) {
				IDValue referencedID = mParentObjMgr.getIDValue(referenced);
				referencedRefIDs.put(refdef, referencedID);
			} else {
				// An unset reference is stored as an explicit null ID, so the snapshot has an
				// entry for every reference of the class.
				referencedRefIDs.put(refdef, null);
			}
		}
		return new ObjInst(mMetaModel, actualObjClass, propVals, referencedRefIDs);
	}

	/**
	 * Inserts and updates are appended only if their class is among the descendants the metamodel
	 * reports for the requested class and they pass the filter. A null filter accepts all of them.
	 */
	private void reconcilePostLoad(Class<?> pClass, List<ObjInst> pObjInsts, AbstractFilter pFilter) {
		// include inserts
		for (IChangedInst changedinst: mChangeListener.getSortedInserts()) {
			ObjInst objinst = changedinst.getObjInst();
			if (mMetaModel.getClassDescendants(pClass).contains(objinst.getObjectClass())) {
				if (pFilter == null) {
					pObjInsts.add(objinst);
				} else if (pFilter.accepts(objinst)) {
					pObjInsts.add(objinst);
				}
			}
		}
		// include updates
		for (IChangedInst changedinst: mChangeListener.getSortedUpdates()) {
			ObjInst objinst = changedinst.getObjInst();
			if (mMetaModel.getClassDescendants(pClass).contains(objinst.getObjectClass())) {
				if (pFilter == null) {
					pObjInsts.add(objinst);
				} else if (pFilter.accepts(objinst)) {
					pObjInsts.add(objinst);
				}
			}
		}
	}

	@Override
	public Date getCurrentTime() {
		// Time comes from the parent, so the nested unit sees the same clock as the parent.
		return mParentObjMgr.getCurrentTime();
	}

}
