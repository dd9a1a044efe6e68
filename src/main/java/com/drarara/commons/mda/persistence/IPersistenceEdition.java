/*
 * Read-only pair of a branch ID and an edition ID, both longs.
 */
package com.drarara.commons.mda.persistence;

public interface IPersistenceEdition {

    public long getBranchID();

    public long getEditionID();
}
