/*
 * Accepts an object instance when the ID it references through the named reference equals the
 * filter's ID.
 */
package com.drarara.commons.mda.objmgr;

public class RefFilter extends AbstractFilter {
	private String mRefName;
	private IDValue mIDValue;

	public RefFilter(String pRefName, IDValue pIDValue) {
		super();
		this.mRefName = pRefName;
		this.mIDValue = pIDValue;
	}

	/**
	 * @return the refName
	 */
	public String getRefName() {
		return mRefName;
	}

	/**
	 * @return the iDValue
	 */
	public IDValue getIDValue() {
		return mIDValue;
	}

	@Override
	public boolean accepts(ObjInst pObjInst) {
		IDValue referencedID = pObjInst.getReferencedID(mRefName);
		// A null IDValue and one reporting isNull are treated alike; two absent IDs match, and one
		// absent ID never does.
		if ((mIDValue == null || mIDValue.isNull()) && (referencedID == null || referencedID.isNull())) {
			return true;
		} else if (mIDValue == null || mIDValue.isNull() || referencedID == null || referencedID.isNull()) {
			return false;
		}
		return mIDValue.equals(referencedID);
	}

}
