package com.drarara.commons.mda.objmgr.impexp;

/**
 * 
 * This policy blindly writes/deletes objects of the target to reproduce the same tree as the source.
 *
 */
public class OverrideTargetPolicy implements IMergePolicy {

	/**
	 * Every difference resolves to the source: differing values and references are overwritten,
	 * source-only children are copied and target-only children are removed.
	 */
	@Override
	public MergePropAction propertyValuesDiffer(PropDifference pPropDifference) {
		return MergePropAction.OVERRIDE_TARGET;
	}

	@Override
	public MergeChildAction unmatchedChild(
			UnmatchedChildDifference pParameterObject) {
		return MergeChildAction.OVERRIDE_TARGET;
	}

	@Override
	public MergeRefAction referencesDiffers(RefDifference pRefDifference) {
		return MergeRefAction.OVERRIDE_TARGET;
	}

}
