/*
 * A deletion policy used when merging, giving the delete behavior for each reference definition.
 */
package com.drarara.commons.mda.objmgr.impexp;

import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDeletePolicy;

/**
 * This is a deletion policy used to perform a merge.
 * 
 */
public class DeletePolicyForMerge implements IDeletePolicy
{

    @Override
    public RefDef.RefDelBehavior getDeleteBehavior(RefDef pRefDef)
    {
        // Both ownership kinds, property and reference, cascade the delete; any other reference
        // type gets SET_NULL.
        if (pRefDef.getType() == RefDef.RefType.OWNERSHIP_PROP
                || pRefDef.getType() == RefDef.RefType.OWNERSHIP_REF)
            return RefDef.RefDelBehavior.CASCADE;
        else
            return RefDef.RefDelBehavior.SET_NULL;
    }
}
