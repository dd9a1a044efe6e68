/*
 * Empty implementation of IChangeListener: every event callback ignores its arguments, so a
 * subclass overrides only the events it needs.
 */
package com.drarara.commons.mda.objmgr;

public class ChangeAdapter implements IChangeListener {

	@Override
	public void objectCreated(ObjMgr pObjMgr, ObjInst newObjInst, IDValue newRefValueOrNull) {
		// Do nothing
	}

	@Override
	public void propertyChanged(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pID, String pPropName, Object pOldValueOrNull, Object pNewValueOrNull) {
		// Do nothing
	}

	@Override
	public void objectRemoved(ObjMgr pObjMgr, ObjInst removedObjInst, IDValue pRemovedIDValue) {
		// Do nothing
	}

	@Override
	public void referenceChanged(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pID, String pRefName, IDValue pOldParentValueOrNull, IDValue pNewParentValueOrNull) {
		// Do nothing
	}

	@Override
	public boolean isListening() {
		// Always reporting true means the adapter never declares itself not listening; a subclass
		// must override this to report otherwise.
		return true;
	}

}
