package com.drarara.commons.mda.objmgr.inmem;

import com.drarara.commons.mda.objmgr.IDValue;

/**
 * Map key pairing an object class (the managed root class) with the object's ID. equals and
 * hashCode both use the two fields and treat two nulls as equal, so keys match only when both
 * parts match.
 */
class ByIDKey {
private Class<?> mObjectClass;
private IDValue mIdValue;
public ByIDKey(Class<?> pObjectClass,IDValue pIdValue) {
	super();
	mObjectClass = pObjectClass;
	mIdValue = pIdValue;
}
@Override
public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((mIdValue == null) ? 0 : mIdValue.hashCode());
	result = prime * result + ((mObjectClass == null) ? 0 : mObjectClass.hashCode());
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
	ByIDKey other = (ByIDKey) obj;
	if (mIdValue == null) {
		if (other.mIdValue != null)
			return false;
	} else if (!mIdValue.equals(other.mIdValue))
		return false;
	if (mObjectClass == null) {
		if (other.mObjectClass != null)
			return false;
	} else if (!mObjectClass.equals(other.mObjectClass))
		return false;
	return true;
}

}
