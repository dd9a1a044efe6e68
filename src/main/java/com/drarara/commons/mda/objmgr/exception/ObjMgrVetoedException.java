/*
 * Signals a blocked deletion; its localized message holds one line per vetoed deletion, and the
 * same collection stays available to callers.
 */
package com.drarara.commons.mda.objmgr.exception;

import com.drarara.commons.mda.objmgr.DeletionPlan;

import java.util.Collection;

public class ObjMgrVetoedException extends ObjMgrValidationException
{
    private Collection<DeletionPlan.VetoedDeletion> vetoedDeletions;
    
    public ObjMgrVetoedException(Throwable pCause, Collection<DeletionPlan.VetoedDeletion> vetoedDeletions)
    {
        super(pCause, ObjMgrValidationMessage.deleteVeto(vetoedDeletions));
        // Kept as given, after the message text has already been built from it.
        this.vetoedDeletions = vetoedDeletions;
    }
    
    public Collection<DeletionPlan.VetoedDeletion> getVetoedDeletions()
    {
        return vetoedDeletions;
    }
}
