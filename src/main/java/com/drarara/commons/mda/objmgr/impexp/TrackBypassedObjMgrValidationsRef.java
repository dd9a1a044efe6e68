/*
 * A change listener that ObjMgrMerger registers on the target for the whole merge. It records, per
 * referencing object keyed by class plus ID, the names of mandatory or veto-delete references
 * changed while the remove phase flag is set, which happens only inside removeTargetObject with
 * validation disabled. An entry is cleared when the same reference changes outside that phase or
 * when the referencing object is removed. The remaining records can be read through
 * getNullifiedMandatoryRefs.
 */
package com.drarara.commons.mda.objmgr.impexp;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IChangeListener;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class TrackBypassedObjMgrValidationsRef implements
		IChangeListener {

	private MetaModel mMetaModel;
	private boolean mListening;
	/**
	 * Maps each referencing object to the reference names still recorded; an object is dropped
	 * from the map once its set is empty.
	 */
	private Map<ClassWithIDValue, Set<String>> mNullifiedMandatoryRefs = new HashMap<>();
	private boolean mRemovePhase;

	TrackBypassedObjMgrValidationsRef(MetaModel pMetaModel) {
		mMetaModel = pMetaModel;
		mListening=true;
	}
	@Override
	public void referenceChanged(ObjMgr pObjMgr, ObjInst pFromObjInst,
			IDValue pFromIDValue, String pReferenceName,
			IDValue pOldToIDValue, IDValue pNewToIDValue) {
		// The reference type and delete behaviour from the metamodel decide whether a change made
		// during the remove phase counts.
		RefDef refDef = mMetaModel.getRefDef(pReferenceName);
		RefDef.RefType type = refDef.getType();
		ClassWithIDValue classIdKey = new ClassWithIDValue(pFromObjInst.getObjectClass(), pFromIDValue);
		// Only changes made while the remove phase is set are recorded. A recorded reference
		// changed at another time, such as set again in phase 2, is no longer tracked.
		if (mRemovePhase && (type == RefDef.RefType.MANDATORY_PROP 
				|| type == RefDef.RefType.MANDATORY_REF
				|| refDef.getDelBehavior() == RefDef.RefDelBehavior.VETO)) {
			// Creates the name set the first time an object gets a record.
			Set<String> refNames=mNullifiedMandatoryRefs.get(classIdKey);
			if (refNames==null) {
				refNames=new HashSet<String>();
				mNullifiedMandatoryRefs.put(classIdKey, refNames);		
			}
			refNames.add(pReferenceName);
		} else {
			// Outside the remove phase, or for other reference kinds, a change clears a matching
			// record and drops an object whose set becomes empty.
			Set<String> refNames=mNullifiedMandatoryRefs.get(classIdKey);
			if (refNames!=null && refNames.contains(pReferenceName)) {
				refNames.remove(pReferenceName);
				if (refNames.isEmpty()) {
					mNullifiedMandatoryRefs.remove(classIdKey);
				}
			}
		}
	}

	@Override
	public void propertyChanged(ObjMgr pObjMgr, ObjInst pObjInst,
			IDValue pIdValue, String pPropName, Object pOldPropVal,
			Object pNewPropVal) {
		// NOP
	}

	@Override
	public void objectRemoved(ObjMgr pObjMgr, ObjInst pObjInst,
			IDValue pIdValue) {
		ClassWithIDValue classIdKey = new ClassWithIDValue(pObjInst.getObjectClass(), pIdValue);			
		// A removed object needs no record of its own broken references.
		mNullifiedMandatoryRefs.remove(classIdKey);
	}

	@Override
	public void objectCreated(ObjMgr pObjMgr, ObjInst pObjInst,
			IDValue pIdValue) {
		// Nop
	}
	@Override
	public boolean isListening() {
		return mListening;
	}
	public void setListening(boolean pListening) {
		this.mListening = pListening;
	}
	
	/**
	 * Returns a live view of the map, so entries reflect later events.
	 */
	protected Set<Map.Entry<ClassWithIDValue, Set<String>>> getNullifiedMandatoryRefs() {
		return mNullifiedMandatoryRefs.entrySet();
	}
	public void setRemovePhase(boolean pRemovePhase) {
		this.mRemovePhase = pRemovePhase;
	}
	
	
	

}
