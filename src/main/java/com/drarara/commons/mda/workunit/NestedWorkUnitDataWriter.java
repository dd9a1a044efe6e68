/*
 * Copies the changes recorded in a nested work unit into the parent's object manager. Inserts are
 * applied first, then updates, then deletes, each in the order the change listener sorts them.
 * Inserts carry every property but only the references that changed, as set up by
 * getFirsPassObjInst. Updates and deletes apply only to objects already loaded in the parent and
 * are skipped otherwise. The listener is stopped during the copy, then reset and restarted, so the
 * nested unit ends clean and keeps recording afterwards.
 */
package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.persistence.IChangedInst;
import com.drarara.commons.mda.persistence.IDBChangeListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NestedWorkUnitDataWriter 
{
  private static Logger sLogger = LoggerFactory.getLogger(NestedWorkUnitDataWriter.class);

  private IDBChangeListener mDBChangeListener;
  private ObjMgr            mParentObjMgr;
  private IMDADomainMetadata mMetadataProvider;
  
  public NestedWorkUnitDataWriter(IMDADomainMetadata pMetadataProvider, ObjMgr pParentObjMgr, IDBChangeListener pDBChangeListener) 
  {
    this.mDBChangeListener = pDBChangeListener;
    this.mParentObjMgr     = pParentObjMgr;
    this.mMetadataProvider = pMetadataProvider;
  }
  
  public void persistInParentObjectMgr()
  {
	// Stop listening while persisting ourself
	mDBChangeListener.stopListening();
	
    // INSERTS: properties and changed references only
    for(IChangedInst ci : mDBChangeListener.getSortedInserts())
    {
      // Each inserted object is created from a rebuilt snapshot, not from the recorded ObjInst
      // itself.
      ObjInst objInst = getFirsPassObjInst(ci);
      mParentObjMgr.internalCreateObjectFromObjInst(objInst);
      sLogger.debug("NESTED> created " + objInst);
    }
    
    // update
    for(IChangedInst ci : mDBChangeListener.getSortedUpdates())
    {
      // Updates to objects the parent has not loaded are skipped.
      if(mParentObjMgr.isObjectLoaded(ci.getIDValue())) {
	    // update persistent instance
	    ObjInst modifiedObjInst = ci.getObjInst();
	    Object existingObj = mParentObjMgr.getObjectByID(ci.getObjInst().getObjectClass(), ci.getIDValue());
	    // properties
	    for(PropDef pdef : mMetadataProvider.getMetaModel().getPropDefs(modifiedObjInst.getObjectClass()))
	    {
	    	// Every property defined for the class is written back, not only the changed ones, so
	    	// the parent ends up with the nested unit's full set of values.
	    	Object newval = modifiedObjInst.getPropVal(pdef);
	    	mParentObjMgr.setPropVal(existingObj, pdef.getName(), newval);
	    }
	    // references
	    for(RefDef refdef : mMetadataProvider.getMetaModel().getReferencedClasses(modifiedObjInst.getObjectClass()))
	    {
	    	IDValue newReferencedID = modifiedObjInst.getReferencedID(refdef);
	    	Object newval = null;
	    	// A null referenced ID clears the reference in the parent.
	    	if (newReferencedID != null) {
	    		// The target is looked up in the parent by ID. Objects inserted earlier in this
	    		// persist can be found, because all inserts run before updates.
	    		newval = mParentObjMgr.getObjectByID(refdef.getToClass(), newReferencedID);
	    	}
	    	mParentObjMgr.setReference(existingObj, refdef.getRefName(), newval);
	    }
	    sLogger.debug("NESTED> modified " + modifiedObjInst);
      }
    }
    
    // delete
    for(IChangedInst ci : mDBChangeListener.getSortedDeletes())
    {
      // As with updates, deletes are applied only to objects loaded in the parent, and the object
      // is fetched before removal.
      if(mParentObjMgr.isObjectLoaded(ci.getIDValue())) {
    	Object obj = mParentObjMgr.getObjectByID(ci.getObjInst().getObjectClass(), ci.getIDValue());
        mParentObjMgr.removeObject(obj);
        sLogger.debug("NESTED> removed " + ci.getObjInst());
      }
    }
    // the parent holds the changes now: the nested unit is clean, as a work unit after persist
    mDBChangeListener.resetChanges();
    // restart listening to local changes after update of parent object manager
    mDBChangeListener.startListening();
  }

    
/**
 * Copies every property value of the inserted instance. References not named in the change's
 * changed set get a null ID. For example, with references owner and group where only owner was
 * set, the copy keeps owner's ID and leaves group null.
 */
private ObjInst getFirsPassObjInst(IChangedInst ci) {
	ObjInst objInst = ci.getObjInst();
	Map<PropDef, Object> propVals = new HashMap<>();
	Map<RefDef, IDValue> referencedRefIDs = new HashMap<>();
	for(PropDef pdef : mMetadataProvider.getMetaModel().getPropDefs(objInst.getObjectClass())) {
		Object val = objInst.getPropVal(pdef);
		propVals.put(pdef, val);
	}
	Set<String> changedRefNames = ci.getChangedRefNames();
	for(RefDef refdef : mMetadataProvider.getMetaModel().getReferencedClasses(objInst.getObjectClass())) {
		IDValue referencedID = objInst.getReferencedID(refdef);
		// Exclude not changed references
		if (!changedRefNames.contains(refdef.getRefName())) {
			referencedID = null;
		}
		referencedRefIDs.put(refdef, referencedID);
	}
	return new ObjInst(mMetadataProvider.getMetaModel(), objInst.getObjectClass(), propVals, referencedRefIDs);
}

    

}
