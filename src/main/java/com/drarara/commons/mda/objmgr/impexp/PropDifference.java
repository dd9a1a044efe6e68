/*
 * Holds one property whose values differ between a source object and its matched target object.
 * ObjMgrMerger builds it only after a null-safe comparison finds the two values unequal, and
 * passes it to IMergePolicy.propertyValuesDiffer, whose answer decides whether the source value
 * overwrites the target. Only getters are shown, so the fields stay as built.
 */
package com.drarara.commons.mda.objmgr.impexp;

import com.drarara.commons.mda.metadata.PropDef;

public class PropDifference {
	private PropDef mPropDef;
	private Object mSourceObject;
	private Object mSourcePropValue;
	private Object mTargetObject;
	private Object mTargetPropValue;

	public PropDifference(PropDef pPropDef, Object pSourceObject,
			Object pSourcePropValue, Object pTargetObject,
			Object pTargetPropValue) {
		super();
		mPropDef = pPropDef;
		mSourceObject = pSourceObject;
		mSourcePropValue = pSourcePropValue;
		mTargetObject = pTargetObject;
		mTargetPropValue = pTargetPropValue;
	}

	public PropDef getPropDef() {
		return mPropDef;
	}

	public Object getSourceObject() {
		return mSourceObject;
	}

	public Object getSourcePropValue() {
		return mSourcePropValue;
	}

	public Object getTargetObject() {
		return mTargetObject;
	}

	public Object getTargetPropValue() {
		return mTargetPropValue;
	}

	/**
	 * Lists every field, including both values, for logging a conflict.
	 */
	@Override
	public String toString() {
		return "PropDifference [mPropDef=" + mPropDef + ", mSourceObject="
				+ mSourceObject + ", mSourcePropValue=" + mSourcePropValue
				+ ", mTargetObject=" + mTargetObject + ", mTargetPropValue="
				+ mTargetPropValue + "]";
	}
	
	

}
