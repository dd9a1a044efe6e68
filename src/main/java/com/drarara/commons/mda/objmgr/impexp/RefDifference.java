/*
 * Describes a non-ownership reference whose referenced IDs differ between a source object and its
 * matched target object in phase 2 of ObjMgrMerger. It is passed to
 * IMergePolicy.referencesDiffers, and on OVERRIDE_TARGET the merger points the target at the
 * target object with the source's referenced ID.
 */
package com.drarara.commons.mda.objmgr.impexp;

import com.drarara.commons.mda.metadata.RefDef;

public class RefDifference {
	private RefDef mReference;
	private Object mSourceReferencingObject;
	private Object mSourceReferencedObject;
	private Object mTargetReferencingObject;
	private Object mTargetReferencedObject;
	/**
	 * The referencing pair is the queued source and target object. Each referenced object is
	 * looked up in its own manager from that side's referenced ID, so the two are distinct objects
	 * even when they represent the same entity.
	 */
	public RefDifference(RefDef pReference, Object pSourceObject,
			Object pSourceReferencedObject, Object pTargetObject,
			Object pTargetReferencedObject) {
		super();
		this.mReference = pReference;
		this.mSourceReferencingObject = pSourceObject;
		this.mSourceReferencedObject = pSourceReferencedObject;
		this.mTargetReferencingObject = pTargetObject;
		this.mTargetReferencedObject = pTargetReferencedObject;
	}
	public RefDef getReference() {
		return mReference;
	}
	public Object getSourceReferencingObject() {
		return mSourceReferencingObject;
	}
	public Object getSourceReferencedObject() {
		return mSourceReferencedObject;
	}
	public Object getTargetReferencingObject() {
		return mTargetReferencingObject;
	}
	public Object getTargetReferencedObject() {
		return mTargetReferencedObject;
	}
	@Override
	public String toString() {
		return "RefDifference [mReference=" + mReference
				+ ", mSourceReferencingObject=" + mSourceReferencingObject
				+ ", mSourceReferencedObject=" + mSourceReferencedObject
				+ ", mTargetReferencingObject=" + mTargetReferencingObject
				+ ", mTargetReferencedObject=" + mTargetReferencedObject + "]";
	}
	

	
	

}
