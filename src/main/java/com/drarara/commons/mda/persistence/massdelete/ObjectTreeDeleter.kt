package com.drarara.commons.mda.persistence.massdelete

import com.drarara.commons.mda.objmgr.IDValue

/**
 * Defines the API of an [ObjectTreeDeleter].
 */
interface ObjectTreeDeleter {
    /**
     * Deletes the tree of object composed of the given object and all
     * of its aggregated or composed children.
     *
     * This operation actually removes the given object and its children
     * from the database.
     *
     * @param rootObjectClass       The class of the object at the top of the tree to be
     * deleted.
     * @param rootObjectIdValue     The ID (natural or identity) of the object at the top of
     * the tree to be deleted.
     * @param deleteRootObject      when true the top-level object will be deleted
     * from the database, otherwise it's children (and their
     * children, etc. recursively) will be deleted but not the
     * object itself.
     * @return the total number of deleted records.
     */
    fun deleteObjectTree(rootObjectClass: Class<out Any>, rootObjectIdValue: IDValue, deleteRootObject: Boolean): Int
}
