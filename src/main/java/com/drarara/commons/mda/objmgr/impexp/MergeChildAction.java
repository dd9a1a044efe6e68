package com.drarara.commons.mda.objmgr.impexp;

/**
 * Actions to perform during the merge phase for children objects
 * 
 */
public enum MergeChildAction
{
    /**
     * Property of object instance located in target repository is overridden
     * by the value set in the data source
     */
    OVERRIDE_TARGET,
    /**
     * Property of object instance located in target repository is preserved
     * even if they differ from the value set in the data source
     */
    KEEP_TARGET;
}
