package com.drarara.commons.mda.objmgr.impexp;

/**
 * Actions to perform during the merge phase for references and owned children
 * 
 */
public enum MergeRefAction
{
    /**
     * Reference to objects in target repository is overridden
     * by the reference from the data source
     */
    OVERRIDE_TARGET,
    /**
     * Reference to object instance located in target repository is preserved
     * even if they differ from the value set in the data source
     */
    KEEP_TARGET;

}
