/*
 * Value object holding a branch ID and an edition ID, set only in the constructor and read back
 * through the two getters.
 */
package com.drarara.commons.mda.persistence;

public class PersistenceEdition implements IPersistenceEdition {

    private long mBranchID;
    private long mEditionID;

    public PersistenceEdition(long pBranchID, long pEditionID) {
        super();
        this.mBranchID = pBranchID;
        this.mEditionID = pEditionID;
    }

    @Override
    public long getBranchID() {
        return this.mBranchID;
    }

    @Override
    public long getEditionID() {
        return this.mEditionID;
    }

}
