/*
 * Merges an object tree held in a source ObjMgr into a target ObjMgr in two phases, with an
 * IMergePolicy deciding each conflict. Phase 1 walks each requested root and, if asked, its owned
 * children: objects found on both sides by ID have their properties compared, while objects found
 * on only one side are copied into the target or removed from it. Pairs whose non-ownership
 * references must be merged are queued in mPhase2Pairs. Phase 2 resolves those references only
 * after all phase 1 copies exist, so a reference may point to an object copied later in the walk.
 * A change listener on the target records mandatory references nulled during removals.
 */
package com.drarara.commons.mda.objmgr.impexp;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.RefDef.RefType;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.IDeletePolicy;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.exception.ObjMgrObjectNotFoundException;
import com.drarara.commons.mda.objmgr.xml.MetaModelHelper;
import com.drarara.commons.util.lang.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjMgrMerger {
	
	/**
	 * INIT is the state before a merge; PHASE1_DONE is set once every element has been walked, and
	 * mergeRefDefs refuses to run in any other state.
	 */
	private static enum Status {
		INIT, PHASE1_DONE
	}

	private static Logger sLogger = LoggerFactory.getLogger(ObjMgrMerger.class);

	private Status mStatus;

	private ObjMgr mSource;

	private ObjMgr mTarget;

	MetaModel mMetaModel;

	private IMergePolicy mPolicy;

	private MetaModelHelper mMetaModelHelper;
	
	/**
	 * One root to merge: the class and ID find it in both managers, the first flag controls
	 * whether owned children are walked or copied, and the second whether non-ownership references
	 * are queued for phase 2.
	 */
	public static class MergeElement {
		private Class<?> mObjectClass;
		private IDValue mIDValue;
		private boolean mRecurseToChildren;
		private boolean mMergeReferences;
		
		public MergeElement(Class<?> pClass, IDValue pIDValue, boolean pRecurseToChildren, boolean pMergeReferences) {
			super();
			mObjectClass = pClass;
			mIDValue = pIDValue;
			mRecurseToChildren = pRecurseToChildren;
			mMergeReferences = pMergeReferences;
		}
		public Class<?> getObjectClass() {
			return mObjectClass;
		}
		public IDValue getIDValue() {
			return mIDValue;
		}
		public boolean isRecurseToChildren() {
			return mRecurseToChildren;
		}
		public boolean isMergeReferences() {
			return mMergeReferences;
		}

	}


	/**
	 * A source object with its target counterpart; copied is true when copyToTarget just created
	 * the target, so phase 2 sets its references without asking the policy.
	 */
	protected class Phase2Pair {
		Object mSourceObject;
		Object mTargetObject;
		boolean mCopied;
		protected Phase2Pair(Object pSourceObject, Object pTargetObject,
				boolean pCopied) {
			super();
			mSourceObject = pSourceObject;
			mTargetObject = pTargetObject;
			mCopied = pCopied;
		}
		protected Object getSourceObject() {
			return mSourceObject;
		}
		protected Object getTargetObject() {
			return mTargetObject;
		}
		protected boolean isCopied() {
			return mCopied;
		}

	}

	/**
	 * Filled during phase 1 with parents ahead of their children, then read by mergeRefDefs.
	 */
	private List<Phase2Pair> mPhase2Pairs;
	private TrackBypassedObjMgrValidationsRef mTrackNullMandatoryReferences;

	/**
	 * Property names skipped both when comparing values in mergePropDefs and when building new
	 * target objects in copyToTarget.
	 */
	private Set<String> mNotCopiedProps = new HashSet<>();
	
	public ObjMgrMerger(MetaModel pMetaModel, ObjMgr pSource, ObjMgr pTarget,   
			IMergePolicy pPolicy) {
		mStatus=Status.INIT;
		mPhase2Pairs = new ArrayList<>();
		mMetaModel = pMetaModel;
		mMetaModelHelper = new MetaModelHelper(mMetaModel);
		mSource = pSource;
		mTarget = pTarget;
		mPolicy = pPolicy;
		mTrackNullMandatoryReferences=new TrackBypassedObjMgrValidationsRef(mMetaModel);
	}

	/**
	 * Runs both phases for every element and cannot start unless the status is INIT.
	 */
	public void merge(List<MergeElement> pElementsToMerge) {
		if (mStatus != Status.INIT) {
			throw new IllegalStateException("Merger should noot be used multiple times");
		}
		// Looks up every root in the source first, so a missing one throws before the listener is
		// registered or the target is changed.
		for (MergeElement element:pElementsToMerge) {
			mSource.getObjectByID(element.getObjectClass(), element.getIDValue());
		}
		// The listener is removed in the finally block, so it is detached even when a phase
		// throws.
		mTarget.registerChangeListener(mTrackNullMandatoryReferences);
		try {
			this.mPhase2Pairs.clear();
			for (MergeElement element : pElementsToMerge) {
				
				Object sourceRootObject = mSource.getObjectByID(element.getObjectClass(), element.getIDValue());
				Object targetRootObject = null;
				// A root missing from the target is not an error: targetRootObject stays null and
				// the root is copied instead.
				try {
					targetRootObject = mTarget.getObjectByID(element.getObjectClass(), element.getIDValue());
				} catch (ObjMgrObjectNotFoundException e) {
					// Will be null
				}

				if (targetRootObject != null) {
					mergePropAndChildren(sourceRootObject, targetRootObject, element.mRecurseToChildren, element.mMergeReferences);
				} else {
					// The root is not in target: copy it under the target
					// object matching its source parent, if it has one.
					RefDef toParentRefdef = mMetaModel.getToParentRefDef(sourceRootObject
							.getClass());
					// A class with an owner reference is copied under the target object that has
					// the same class and ID as its source owner; if that owner is absent from the
					// target, the import fails.
					if (toParentRefdef != null) {
						Object sourceParent = mSource.getReferencedObject(
								toParentRefdef.getRefName(), sourceRootObject);
						Object targetParent = null;
						try {
							targetParent = mTarget.getObjectByID(sourceParent.getClass(),
									mSource.getIDValue(sourceParent));
						} catch (ObjMgrObjectNotFoundException ex2) {
							throw new RuntimeException("Cannot import " + sourceRootObject
									+ " it's not a root object and it's parent is not found in target");
						}
						copyToTarget(targetParent, toParentRefdef,
								sourceRootObject, element.mRecurseToChildren, element.mMergeReferences);
					} else {
						// Object without parent: copy it as a root
						copyToTarget(null, null, sourceRootObject, element.mRecurseToChildren, element.mMergeReferences);
					}
				}
			}
			// Must be set before mergeRefDefs, which checks it.
			mStatus = Status.PHASE1_DONE;
			mergeRefDefs();
		} finally {
			mTarget.unregisterChangeListener(mTrackNullMandatoryReferences);
		}
	}

	/**
	 * Merges one root with both child recursion and reference merging enabled.
	 */
	public void merge(Class<?> pRootObjectClass, IDValue pRootObjectId) {
		merge(Arrays.asList(
				new MergeElement(pRootObjectClass, pRootObjectId, true, true)));
	}
	
	/**
	 * Phase 2: for each queued pair, reconciles the non-ownership references, whose ownership
	 * links were already set in phase 1.
	 */
	private void mergeRefDefs() {
		if (mStatus != Status.PHASE1_DONE) {
			throw new IllegalStateException(
					"mergePropAndChildren should be called before mergeRefDefs");
		}
		for (Phase2Pair pair : mPhase2Pairs) {
			Class<? extends Object> clazz = pair.getSourceObject().getClass();
			for (RefDef notOwnerShip : mMetaModelHelper
					.getSortedNotOwnershipReferenced(clazz)) {
				// For a freshly copied target, the referenced ID from the source must also exist
				// in the target, either from before the merge or copied in phase 1; otherwise the
				// merge fails.
				if (pair.isCopied()) {
					IDValue sourceRefIDValue = mSource.internalGetObjInst(pair.getSourceObject())
							.getReferencedID(notOwnerShip);
					// Copied => just copy reference
					Object targetReferencedObject = null;
					try {
						targetReferencedObject = mTarget.getObjectByID(
								notOwnerShip.getToClass(), sourceRefIDValue);
					} catch (ObjMgrObjectNotFoundException ex) {
						throw new RuntimeException(
								"Object referenced by ["
										+ pair.getSourceObject() + " -> "
										+ notOwnerShip.getToRoleName()
										+ "] not present in target in phase 2", ex);
					}
					mTarget.setReference(pair.getTargetObject(),
							notOwnerShip.getRefName(),
							targetReferencedObject);
				} else {
					IDValue sourceRefIDValue = mSource.internalGetObjInst(pair.getSourceObject())
							.getReferencedID(notOwnerShip);
					IDValue targetRefIDValue = mTarget.internalGetObjInst(pair.getTargetObject())
							.getReferencedID(notOwnerShip);
					// The policy is consulted only when the two referenced IDs differ; equal IDs,
					// including both null, leave the target untouched.
					if (!ObjectUtils.nullSafeEquals(sourceRefIDValue,
							targetRefIDValue)) {
						Object sourceReferencedObject = mSource
								.getObjectByID(notOwnerShip.getToClass(),
										sourceRefIDValue);
						Object targetRefeferencedObject = mTarget
								.getObjectByID(notOwnerShip.getToClass(),
										targetRefIDValue);
						MergeRefAction action = mPolicy
								.referencesDiffers(new RefDifference(
										notOwnerShip, pair.getSourceObject(),
										sourceReferencedObject, pair.getTargetObject(),
										targetRefeferencedObject));
						// Any action other than OVERRIDE_TARGET keeps the target's current
						// reference.
						if (action == MergeRefAction.OVERRIDE_TARGET) {
							Object newTargetRefeferencedObject = null;
							try {
								newTargetRefeferencedObject = mTarget.getObjectByID(
										notOwnerShip.getToClass(), sourceRefIDValue);
							} catch (ObjMgrObjectNotFoundException ex) {
								throw new RuntimeException(
										"Referenced object not present in target in phase 2", ex);
							}
							mTarget.setReference(pair.getTargetObject(),
									notOwnerShip.getRefName(),
									newTargetRefeferencedObject);
						}
					}
				}
			}
		}
		mStatus = Status.INIT;
	}

	/**
	 * Queues the pair before recursing, so a parent's references are handled before its children's
	 * in phase 2.
	 */
	private void mergePropAndChildren(Object pSourceObject, 
			Object pTargetObject, boolean pRecurseToChildren, 
			boolean pMergeReferences) {
		if (pMergeReferences) {
			mPhase2Pairs.add(new Phase2Pair(pSourceObject, pTargetObject, false));
		}
		mergePropDefs(pSourceObject, pTargetObject);
		if (pRecurseToChildren) {
			for (RefDef fromChildRef : mMetaModelHelper
					.getSortedFromChildrenRefDefs(pSourceObject.getClass())) {
				// An OWNERSHIP_PROP child is single-valued, so each side has zero or one child.
				if (fromChildRef.getType() == RefType.OWNERSHIP_PROP) {
					// There is only one child and it's optional
					Object sourceChild = mSource.getReferencingObject(fromChildRef.getRefName(), pSourceObject);
					Object targetChild = mTarget.getReferencingObject(fromChildRef.getRefName(), pTargetObject);
					if (sourceChild == null && targetChild == null) {
						continue;
					}
					IDValue sourceIDValue = sourceChild == null ? null : mSource.getIDValue(sourceChild);
					IDValue targetIDValue = targetChild == null ? null : mTarget.getIDValue(targetChild);
					// With both children null ruled out above, equal IDs mean the same child is on
					// both sides. Example: source child ID 7 and target child ID 9 differ, so on
					// OVERRIDE_TARGET child 9 is removed and then 7 is copied in.
					if (ObjectUtils.nullSafeEquals(sourceIDValue, targetIDValue)) {
						mergePropAndChildren(sourceChild, targetChild, pRecurseToChildren,pMergeReferences);
					} else {
						// Optional child differs 
						MergeChildAction action = mPolicy.unmatchedChild(new UnmatchedChildDifference(fromChildRef,pSourceObject, sourceChild, pTargetObject, targetChild));
						if (action == MergeChildAction.OVERRIDE_TARGET) {
							// Removes before copying, so the owner never holds two children in
							// this single slot.
							if (targetChild != null) {
								removeTargetObject(targetChild);
							}
							if (sourceChild != null) {
								copyToTarget(pTargetObject, fromChildRef, sourceChild,pRecurseToChildren,pMergeReferences);
							}
						}
					}
				} else {
					// Copies both lists because copying and removing change the managers' own
					// collections, and findAndRemoveByIDValue removes matched entries from
					// targetChildren.
					List<?> sourceChildren = new ArrayList<>(mSource.getReferencingObjects(fromChildRef.getRefName(), pSourceObject));
					List<?> targetChildren = new ArrayList<>(mTarget.getReferencingObjects(fromChildRef.getRefName(), pTargetObject));
					for (Object sourceChild: sourceChildren) {
						Object matchingTargetChild = findAndRemoveByIDValue(sourceChild, targetChildren);
						if (matchingTargetChild != null) {
							mergePropAndChildren(sourceChild, matchingTargetChild,pRecurseToChildren,pMergeReferences);
						} else {
							MergeChildAction action = mPolicy.unmatchedChild(new UnmatchedChildDifference(fromChildRef,pSourceObject, sourceChild, pTargetObject, null));
							if (action == MergeChildAction.OVERRIDE_TARGET) {
								copyToTarget(pTargetObject, fromChildRef, sourceChild,pRecurseToChildren,pMergeReferences);
							}
						}
					}
					// Unmatched children that were not found in source
					for (Object unmatchedTargetChild:targetChildren) {
						MergeChildAction action = mPolicy.unmatchedChild(new UnmatchedChildDifference(fromChildRef,pSourceObject, null, pTargetObject, unmatchedTargetChild));
						if (action == MergeChildAction.OVERRIDE_TARGET) {
							removeTargetObject(unmatchedTargetChild);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Removes a target object with the merge delete policy and validation disabled, restoring the
	 * earlier policy and validation state in finally even if removal throws. The remove phase flag
	 * makes the listener record mandatory references that the removal nulls.
	 */
	private void removeTargetObject(Object pTargetObject) {
		sLogger.debug("Remove target object \"{}\"", pTargetObject);
		IDeletePolicy policyBeforeStart = mTarget.getDeletePolicy();
		boolean beforeStartDisabledState = mTarget.isDisableValidation(); 
		mTarget.setDeletePolicy(new DeletePolicyForMerge());
		mTarget.setDisableValidation(true);
		// Track mandatory references nullified while validation is disabled
		mTrackNullMandatoryReferences.setRemovePhase(true);
		try {
			mTarget.removeObject(pTargetObject);
		} finally {
			mTarget.setDeletePolicy(policyBeforeStart);
			mTarget.setDisableValidation(beforeStartDisabledState);
			mTrackNullMandatoryReferences.setRemovePhase(false);
		}
	}


	/**
	 * Creates a target copy of a source object with its property values and only the owner
	 * reference set, leaving other references to phase 2, then copies all owned children
	 * recursively. Passing no parent is allowed only for classes without an owner reference.
	 */
	private void copyToTarget(Object pTargetParentObject, RefDef pFromChildRef,
			Object pSourceObject, boolean pRecurseToChildren, boolean pMergeReferences) {
		sLogger.debug("Copy object \"{}\" Into target object \"{}\" under \"{}\"",pSourceObject, pTargetParentObject, (pFromChildRef==null?null:pFromChildRef.getFromRoleName()));

		ObjInst sourceObjInst = mSource.internalGetObjInst(pSourceObject);
		HashMap<RefDef, IDValue> phase1ReferenceMap = new HashMap<>();
		if (pFromChildRef != null) {
			// The owner link keeps the ID that the source object references, so the new object
			// attaches to the target parent carrying that ID.
			phase1ReferenceMap.put(pFromChildRef,sourceObjInst.getReferencedID(pFromChildRef));
		} else {
			RefDef toParentRefDef = mMetaModel.getToParentRefDef(pSourceObject.getClass());
			if (toParentRefDef != null){
				throw new RuntimeException("Copy to target without target parent should be used only for target objects");
			}
		}

		// Copy prop values
		// But remove ignored props
		HashMap<PropDef, Object> srcPropVals = new HashMap<>(sourceObjInst.getPropVals());
		for (String notCopiedPropDef:mNotCopiedProps) {
			srcPropVals.keySet().removeIf(propDef -> propDef.getName().equals(notCopiedPropDef));
		}
		
		ObjInst targetObjInst = new ObjInst(mMetaModel,sourceObjInst.getObjectClass(),srcPropVals,  phase1ReferenceMap);
		Object targetNewChild = mTarget.internalCreateObjectFromObjInst(targetObjInst);
		if (pMergeReferences) {
			mPhase2Pairs.add(new Phase2Pair(pSourceObject, targetNewChild, true));
		}
		if (pRecurseToChildren) {
			for (RefDef fromChildRef : mMetaModelHelper
					.getSortedFromChildrenRefDefs(pSourceObject.getClass())) {
				// Uses the helper so single-valued child references are walked as collections of
				// zero or one item.
				Collection<?> sourceChildren = getReferencingObjects(
						mSource, fromChildRef, pSourceObject);
				for (Object sourceChild : sourceChildren) {
					copyToTarget(targetNewChild, fromChildRef, sourceChild,pRecurseToChildren,pMergeReferences);
				}
			}
		}
	}

	/**
	 * For single-valued reference types, wraps the one referencing object in a list of size one,
	 * or returns an empty list if there is none; otherwise returns the manager's collection.
	 */
	private Collection<?> getReferencingObjects(ObjMgr pObjMgr,
			RefDef pRefDef, Object pToObject) {
		if (pRefDef.getType() == RefType.MANDATORY_PROP || pRefDef.getType() == RefType.NULLABLE_PROP || pRefDef.getType() == RefType.OWNERSHIP_PROP) {
			Object result = pObjMgr.getReferencingObject(pRefDef.getRefName(),
					pToObject);
			if (result != null) {
				return Arrays.asList(result);
			} else {
				return Collections.emptyList();
			}
		} else {
			return pObjMgr.getReferencingObjects(pRefDef.getRefName(),
					pToObject);
		}
	}

	/**
	 * Scans the target list for the first child whose ID equals the source object's, removes it
	 * from the list so it can match only once, and returns it, or null if none matches.
	 */
	private Object findAndRemoveByIDValue(Object pSourceObject,
			List<?> pTargetChildren) {
		IDValue sourceIDValue = mSource.getIDValue(pSourceObject);
		for (Iterator<?> iterator = pTargetChildren.iterator(); iterator.hasNext();) {
			Object object = iterator.next();
			if (sourceIDValue.equals(mTarget.getIDValue(object))) {
				iterator.remove();
				return object;
			}
		}
		return null;
	}

	/**
	 * Sends each property not excluded whose values differ (null-safe comparison) to the policy,
	 * and writes the source value into the target on OVERRIDE_TARGET.
	 */
	private void mergePropDefs(Object pSourceObject, Object pTargetObject) {
		for (PropDef propDef : mMetaModelHelper.getSortedPropDefs(pSourceObject
				.getClass())) {
			if (!mNotCopiedProps.contains(propDef.getName())) {
				Object sourcePropVal = mSource.getPropVal(pSourceObject,
						propDef.getName());
				Object targetPropVal = mTarget.getPropVal(pTargetObject,
						propDef.getName());
				if (!ObjectUtils.nullSafeEquals(sourcePropVal, targetPropVal)) {
					MergePropAction propAction = mPolicy
							.propertyValuesDiffer(new PropDifference(propDef,
									pSourceObject, sourcePropVal,
									pTargetObject, targetPropVal));
					if (propAction == MergePropAction.OVERRIDE_TARGET) {
						sLogger.debug("Override target object \"{}\" prop \"{}\" oldValue \"{}\" newValue \"{}\"",pTargetObject,propDef.getName(),targetPropVal,sourcePropVal);
						mTarget.setPropVal(pTargetObject, propDef.getName(),
								sourcePropVal);
					}
				}
			}
		}
	}

	/**
	 * Returns the live set, so changes made through it affect later merges.
	 */
	public Set<String> getNotCopiedProps() {
		return mNotCopiedProps;
	}

	/**
	 * Replaces the set; later addNotCopiedProp calls then add to the caller's set.
	 */
	public void setNotCopiedProps(Set<String> pNotCopiedProps) {
		this.mNotCopiedProps = pNotCopiedProps;
	}
	public void addNotCopiedProp(String pNotCopiedProp) {
		this.mNotCopiedProps.add(pNotCopiedProp);
	}

	
}
