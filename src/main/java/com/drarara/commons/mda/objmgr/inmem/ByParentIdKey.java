/*
 * Composite hash key that pairs a reference name with the ID of the referenced object. The
 * in-memory provider uses it to find every object pointing at one parent through one reference.
 * Both fields take part in equals and hashCode, and null counts as a value of its own.
 */
package com.drarara.commons.mda.objmgr.inmem;

import com.drarara.commons.mda.objmgr.IDValue;

class ByParentIdKey {
private IDValue mParentIdValue;
private String mRefName;
public ByParentIdKey(String pRefName,IDValue pParentIdValue) {
	super();	
	mRefName = pRefName;
	mParentIdValue = pParentIdValue;
}
@Override
public int hashCode() {
	final int prime = 31;
	int result = 1;
	// Null fields contribute 0. Equal keys rely on IDValue's own equals and hashCode to land in
	// the same bucket.
	result = prime * result + ((mParentIdValue == null) ? 0 : mParentIdValue.hashCode());
	result = prime * result + ((mRefName == null) ? 0 : mRefName.hashCode());
	return result;
}
@Override
public boolean equals(Object obj) {
	if (this == obj)
		return true;
	if (obj == null)
		return false;
	if (getClass() != obj.getClass())
		return false;
	ByParentIdKey other = (ByParentIdKey) obj;
	if (mParentIdValue == null) {
		if (other.mParentIdValue != null)
			return false;
	} else if (!mParentIdValue.equals(other.mParentIdValue))
		return false;
	if (mRefName == null) {
		if (other.mRefName != null)
			return false;
	} else if (!mRefName.equals(other.mRefName))
		return false;
	return true;
}

	
	
}
