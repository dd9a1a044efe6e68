package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.core.IMDARealm;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.persistence.IChangedInst;
import com.drarara.commons.mda.persistence.IPersistenceListener;
import com.drarara.commons.mda.persistence.IPersistenceMgr;
import com.drarara.commons.mda.persistence.PersistenceLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Work unit manager.
 *
 */
public class WorkUnitMgr implements IWorkUnitFactory, ICloseListener {

	/** Work unit definitions mapped by work units. */
	private Map<WorkUnit, WorkUnitDef> mWorkUnits = new HashMap<WorkUnit, WorkUnitDef>();

	/** MDA realm. */
	private IMDARealm mMDARealm;

	/** Metamodel. */
	private MetaModel mMetaModel;

	/**
	 * Internal work unit definition.
	 *
	 */
	private class WorkUnitDef implements IPersistenceListener {

		/** Work unit. */
		private WorkUnit mWorkUnit;

		/**
		 * Constructor.
		 * 
		 * @param pWorkUnit work unit.
		 */
		private WorkUnitDef(WorkUnit pWorkUnit) {
			mWorkUnit = pWorkUnit;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * com.drarara.commons.mda.persistence.IPersistenceListener#changesPersisted(java.util.Collection,
		 * java.util.Collection, java.util.Collection)
		 */
		@Override
		public void changesPersisted(Collection<IChangedInst> pSortedInserts, Collection<IChangedInst> pSortedUpdates,
				Collection<IChangedInst> pSortedDeletes) {
			// Propagate changes.
			propagateChanges(mWorkUnit, pSortedInserts, pSortedUpdates, pSortedDeletes);

		}
	}

	/**
	 * Constructor.
	 * 
	 * @param pMDARealm metadata realm.
	 */
	public WorkUnitMgr(IMDARealm pMDARealm) {
		mMetaModel = pMDARealm.getDomainMetaData().getMetaModel();
		mMDARealm = pMDARealm;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drarara.commons.mda.workunit.IWorkUnitFactory#createWorkUnit(java.lang.String,
	 * com.drarara.commons.mda.persistence.PersistenceLock)
	 */
	@Override
	public WorkUnit createWorkUnit(String pCurrentUser, PersistenceLock pAuthorizedLock) {
		WorkUnit unit = mMDARealm.createWorkUnit(pCurrentUser, pAuthorizedLock);
		WorkUnitDef wkUnitDef = new WorkUnitDef(unit);
		mWorkUnits.put(unit, wkUnitDef);
		// Making the definition the persistence listener means a persist in this unit triggers
		// propagateChanges() to every other registered unit.
		unit.getPersistenceMgr().setPersistenceListener(wkUnitDef);
		// On close, handleClose() drops the unit from the map, so closed units no longer receive
		// propagated changes.
		unit.addCloseListener(this);
		return unit;
	}

	/**
	 * Closes a work unit.
	 * 
	 * @param pWorkUnit a work unit.
	 */
	public void closeWorkUnit(IWorkUnit pWorkUnit) {
		pWorkUnit.close();
	}

	/**
	 * Propagate changes to objects in other work units than the specified unit.
	 * 
	 * @param pExceptWorkUnit work unit which generated the changes.
	 * @param pSortedInserts inserts.
	 * @param pSortedUpdates updates.
	 * @param pSortedDeletes deletes.
	 */
	private void propagateChanges(IWorkUnit pExceptWorkUnit, Collection<IChangedInst> pSortedInserts,
			Collection<IChangedInst> pSortedUpdates, Collection<IChangedInst> pSortedDeletes) {

		// The loop iterates a snapshot of the keys, so the map can change during propagation
		// without breaking the iteration.
		List<IWorkUnit> wuToPropagate = new ArrayList<IWorkUnit>(mWorkUnits.keySet());
		for (IWorkUnit wu : wuToPropagate) {
			// The unit that produced the changes is skipped because it already holds them.
			if (!(wu.equals(pExceptWorkUnit))) {
				applyCurrentChangeSet(mWorkUnits.get(wu), pSortedInserts, pSortedUpdates, pSortedDeletes);
			}
		}
	}

	/**
	 * Applies a set of changes to an existing work unit.
	 * 
	 * @param pUnitDef the target work unit where to apply the changes.
	 * @param pSortedInserts inserts.
	 * @param pSortedUpdates updates.
	 * @param pSortedDeletes deletes.
	 */
	private void applyCurrentChangeSet(WorkUnitDef pUnitDef, Collection<IChangedInst> pSortedInserts,
			Collection<IChangedInst> pSortedUpdates, Collection<IChangedInst> pSortedDeletes) {
		ObjMgr om = pUnitDef.mWorkUnit.getObjMgr();
		IPersistenceMgr pm = pUnitDef.mWorkUnit.getPersistenceMgr();
		// Stop listening for changes so we don't persist the propagated changes.
		pm.getChangeListener().stopListening();

		// New objects are loaded for later references if any referenced object is already loaded.
		for (IChangedInst ci : pSortedInserts) {
			// The object is fetched only for its loading side effect, and the return value is
			// discarded. Inserts that no loaded object refers to are not loaded.
			if (isAnyReferencedObjectLoaded(om, ci)) {
				om.getObjectByID(ci.getObjInst().getObjectClass(), ci.getIDValue());
			}
		}
		// Apply updates to loaded objects.
		for (IChangedInst ci : pSortedUpdates) {
			// An update is skipped only when neither the object nor any object it refers to is
			// loaded. Otherwise the next getObjectByID may load it before it is overwritten.
			if (!(om.isObjectLoaded(ci.getIDValue())) && !isAnyReferencedObjectLoaded(om, ci)) {
				continue;
			}
			ObjInst modifiedObjInst = ci.getObjInst();
			Object existingObj = om.getObjectByID(ci.getObjInst().getObjectClass(), ci.getIDValue());
			// Every property of the class is copied, not only the changed ones.
			for (PropDef pdef : mMetaModel.getPropDefs(modifiedObjInst.getObjectClass())) {
				Object newval = modifiedObjInst.getPropVal(pdef);
				om.setPropVal(existingObj, pdef.getName(), newval);
			}
			for (RefDef refdef : mMetaModel.getReferencedClasses(modifiedObjInst.getObjectClass())) {
				IDValue newReferencedID = modifiedObjInst.getReferencedID(refdef);
				Object newval = null;
				// A null referenced ID clears the reference instead of looking up an object.
				if (newReferencedID != null) {
					newval = om.getObjectByID(refdef.getToClass(), newReferencedID);
				}
				om.setReference(existingObj, refdef.getRefName(), newval);
			}
		}
		// Delete outdated objects.
		for (IChangedInst ci : pSortedDeletes) {
			// Only loaded objects are removed, since unloaded ones hold no stale state in this
			// unit.
			if (om.isObjectLoaded(ci.getIDValue())) {
				Object obj = om.getObjectByID(ci.getObjInst().getObjectClass(), ci.getIDValue());
				om.propagateRemove(obj);
			}
		}

		// Propagated changes are done, listen for actual changes.
		pm.getChangeListener().startListening();
	}

	/**
	 * Tests if a changed inst refers loaded objects.
	 * 
	 * @param pOM object manager.
	 * @param pCI changed instance.
	 * @return <code>true</code> if at least one referenced object is loaded.
	 */
	private boolean isAnyReferencedObjectLoaded(ObjMgr pOM, IChangedInst pCI) {
		// An object can be loaded only if we are sure it is relevant.
		// Be aware that if someone uses sql and refers an unloaded object in
		// another WorkUnit, we might fail in using this object, but we do avoid
		// systematic reloading.
		for (IDValue referencedID : pCI.getChangedReferencedIDs()) {
			// The method stops at the first loaded referenced object. An empty referenced-ID
			// collection yields false.
			if (pOM.isObjectLoaded(referencedID)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drarara.commons.mda.workunit.IWorkUnitFactory#createWorkUnit(java.lang.String)
	 */
	@Override
	public IWorkUnit createWorkUnit(String pUsername) {
		// This overload passes a null authorized lock.
		return createWorkUnit(pUsername, null);
	}

	@Override
	public IMDADomainMetadata getDomainMetaData() {
		return mMDARealm.getDomainMetaData();
	}

	@Override
	public void handleClose(CloseEvent pEvent) {
		// The map key is removed using the event source, which is the closed work unit.
		mWorkUnits.remove(pEvent.getSource());
	}

}
