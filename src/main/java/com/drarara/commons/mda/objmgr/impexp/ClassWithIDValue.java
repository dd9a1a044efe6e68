package com.drarara.commons.mda.objmgr.impexp;

import com.drarara.commons.mda.objmgr.IDValue;

import java.util.Objects;

/**
 * Map key pairing an object class with the object's ID; two keys are equal when both parts are.
 */
final class ClassWithIDValue {

	private final Class<?> mObjectClass;
	private final IDValue mIDValue;

	ClassWithIDValue(Class<?> pObjectClass, IDValue pIDValue) {
		mObjectClass = pObjectClass;
		mIDValue = pIDValue;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mObjectClass, mIDValue);
	}

	@Override
	public boolean equals(Object pObj) {
		if (this == pObj) {
			return true;
		}
		if (!(pObj instanceof ClassWithIDValue)) {
			return false;
		}
		ClassWithIDValue other = (ClassWithIDValue) pObj;
		return Objects.equals(mObjectClass, other.mObjectClass) && Objects.equals(mIDValue, other.mIDValue);
	}

	@Override
	public String toString() {
		return mObjectClass.getSimpleName() + "[" + mIDValue + "]";
	}
}
