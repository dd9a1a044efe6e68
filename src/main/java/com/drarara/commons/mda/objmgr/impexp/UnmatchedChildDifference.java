/*
 * Bundles five values that describe one child difference: the reference definition leading to the
 * child, the source object and its child, and the target object and the target child. The
 * constructor is the only place that sets them, and the getters only read them back.
 */
package com.drarara.commons.mda.objmgr.impexp;

import com.drarara.commons.mda.metadata.RefDef;

/**
 * This contains the difference data for child objects that exist in the source but not in the target.
 *
 */
public class UnmatchedChildDifference {
	private RefDef mFromChildRef;
	private Object mSourceObject;
	private Object mSourceChild;
	private Object mTargetObject;
	private Object mTargetChild;
	
	

	/**
	 * No argument is checked, so any of the five values may be null. pMatchingTargetChild is
	 * stored as the target child and returned by getTargetChild.
	 */
	public UnmatchedChildDifference(RefDef pFromChildRef, Object pSourceObject,
			Object pSourceChild, Object pTargetObject, Object pMatchingTargetChild) {
		super();
		mFromChildRef = pFromChildRef;
		mSourceObject = pSourceObject;
		mSourceChild = pSourceChild;
		mTargetObject = pTargetObject;
		mTargetChild = pMatchingTargetChild;		
	}
	public RefDef getFromChildRef() {
		return mFromChildRef;
	}
	public Object getSourceObject() {
		return mSourceObject;
	}
	public Object getSourceChild() {
		return mSourceChild;
	}
	public Object getTargetObject() {
		return mTargetObject;
	}
	public Object getTargetChild() {
		return mTargetChild;
	}
	@Override
	public String toString() {
		// Built by string concatenation, so each field uses its own toString, and a null field
		// prints as "null".
		return "UnmatchedChildDifference [mFromChildRef=" + mFromChildRef
				+ ", mSourceObject=" + mSourceObject + ", mSourceChild="
				+ mSourceChild + ", mTargetObject=" + mTargetObject
				+ ", mMatchingTargetChild=" + mTargetChild + "]";
	}
}
