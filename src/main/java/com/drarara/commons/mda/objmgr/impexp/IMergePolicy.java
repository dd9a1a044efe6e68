package com.drarara.commons.mda.objmgr.impexp;

/**
 * A merge policy is used to know what to do when a difference is detected when performing
 * a merge.
 * 
 */
public interface IMergePolicy
{
    /**
     * Called when two properties value are discovered to be different.
     * Returns the action to perform on the target value
     * @param pDifference Difference discriminant.
     * @return the merge action to perform
     */
    public MergePropAction propertyValuesDiffer(PropDifference pDifference);
    /**
     * Called when an unmatched child is encountered.
     * Returns the action to perform on this child.
     * @param pDifference contains the information relative to the
     * 1-to-many or many-to-many relationship where this difference was found.
     * @return the merge action to perform
     */
    public MergeChildAction unmatchedChild(UnmatchedChildDifference pDifference);
    /**
     * Called when a reference is discovered to be different.
     * Returns the action to perform on this reference.
     * @param pDifference Difference discriminant.
     * @return the merge action to perform
     */
    public MergeRefAction referencesDiffers(RefDifference pDifference);

}
