/*
 * Records the changes made to one object instance: for each changed property and reference name,
 * its old and new value. It also keeps the event sequence number that orders this record among
 * others. The setters write the old and new maps together so both hold the same names, while
 * hasChanges and the getChanged methods read only the new maps. Records sort by ascending event
 * sequence, and a second-pass flag can be set on each.
 */
package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class used to cache instance changes during a transaction.
 *
 */
public class ChangedInst implements IChangedInst, Comparable<ChangedInst> {

	/**
	 * Gives the position of this change among recorded events; compareTo sorts on this value
	 * alone.
	 */
	private int mEventSequence;
	private ObjMgr mObjMgr;
	private ObjInst mObjInst;
	private IDValue mIDValue;

	// PropName->PropValues mapping
	private Map<String, Object> mOldPropVals = new HashMap<String, Object>();
	// PropName->PropValues mapping
	private Map<String, Object> mNewPropVals = new HashMap<String, Object>();
	// RefName->IDValue mapping
	private Map<String, IDValue> mOldRefVals = new HashMap<String, IDValue>();
	// RefName->IDValue mapping
	private Map<String, IDValue> mNewRefVals = new HashMap<String, IDValue>();
	private boolean mSecondPass;

	/**
	 * Creates a modified object information tracker.
	 *
	 * @param pObjInst the changed instance
	 * @param pIDValue the instance ID value
	 * @param pEventSequence the event sequence for that modification
	 */
	ChangedInst(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pIDValue, int pEventSequence) {
		mObjInst = pObjInst;
		mIDValue = pIDValue;
		mEventSequence = pEventSequence;
		mObjMgr = pObjMgr;
	}

	@Override
	public ObjMgr getObjMgr() {
		return mObjMgr;
	}

	int getEventSequence() {
		return mEventSequence;
	}

	@Override
	public ObjInst getObjInst() {
		return mObjInst;
	}

	@Override
	public IDValue getIDValue() {
		return mIDValue;
	}

	void setPropVal(String pPropName, Object pOldValue, Object pNewValue) {
		// A second call for the same name overwrites both sides. For example, setPropVal("a", 1,
		// 2) followed by setPropVal("a", 2, 3) leaves old 2 and new 3, so the first old value is
		// not kept.
		mOldPropVals.put(pPropName, pOldValue);
		mNewPropVals.put(pPropName, pNewValue);
	}


	Object getNewPropVal(String pPropName) {
		return mNewPropVals.get(pPropName);
	}

	Object getOldPropVal(String pPropName) {
		return mOldPropVals.get(pPropName);
	}

	void setRefVal(String pRefName, IDValue pOldValue, IDValue pNewValue) {
		mOldRefVals.put(pRefName, pOldValue);
		mNewRefVals.put(pRefName, pNewValue);
	}

	@Override
	public Collection<IDValue> getChangedReferencedIDs() {
		// Returns a live view of the new-value map, so later setRefVal or removeRefChange calls
		// show through it.
		return mNewRefVals.values();
	}

	IDValue getNewRefVal(String pRefName) {
		return mNewRefVals.get(pRefName);
	}

	IDValue getOldRefVal(String pRefName) {
		return mOldRefVals.get(pRefName);
	}

	@Override
	public Set<String> getChangedPropNames() {
		return mNewPropVals.keySet();
	}

	@Override
	public Set<String> getChangedRefNames() {
		return mNewRefVals.keySet();
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(ChangedInst obj) {
		// For example, sequences 3 and 7 give -1, and equal sequences give 0.
		if (mEventSequence < obj.mEventSequence) {
			return -1;
		} else if (mEventSequence > obj.mEventSequence) {
			return 1;
		} else {
			return 0;
		}
	}

	/*
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		buf.append("OldPropVals: ").append(mOldPropVals);
		buf.append(" NewPropVals: ").append(mNewPropVals);
		buf.append(" OldRefVals: ").append(mOldRefVals);
		buf.append(" NewRefVals: ").append(mNewRefVals);
		buf.append("]");
		return buf.toString();
	}

	void removeRefChange(String pRefName) {
		// Both maps drop the name so they keep the same key set.
		mNewRefVals.remove(pRefName);
		mOldRefVals.remove(pRefName);
	}

	boolean hasChanges() {
		// Only the new maps are checked. Because the setters and removeRefChange keep old and new
		// keys paired, this gives the same answer as checking both.
		if (mNewPropVals.isEmpty() && mNewRefVals.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Indicates whether that object modification is a "second-pass" update
	 * @param pSecondPass {@code true} if that object modification is a second-pass update
	 */
	void setSecondPass(boolean pSecondPass) {
		mSecondPass = pSecondPass;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSecondPass() {
		return mSecondPass;
	}

}
