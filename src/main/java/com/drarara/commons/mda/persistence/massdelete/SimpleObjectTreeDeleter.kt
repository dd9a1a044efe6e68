package com.drarara.commons.mda.persistence.massdelete

import com.drarara.commons.mda.metadata.MetaModel
import com.drarara.commons.mda.metadata.RefDef
import com.drarara.commons.mda.objmgr.IDValue
import com.drarara.commons.mda.objmgr.xml.MetaModelHelper
import com.drarara.commons.mda.persistence.metadata.ModelMapper
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

/**
 * [ObjectTreeDeleter] implementation that performs a recursive depth-first DELETE
 * operation on the tables that represent the entire [MdaObject] tree. These
 * deletion are generic and executed on all direct children of a given node by
 * passing a 'where' clause to the deletion statement, e.g.:
 *
 * `DELETE FROM xxx WHERE ID IN (yyy,zzz)`.
 */
class SimpleObjectTreeDeleter(private val metaModel: MetaModel,
                              private val modelMapper: ModelMapper,
                              private val massDeleteSqlBuilder: MassDeleteSqlBuilder,
                              private val jdbcTemplate: NamedParameterJdbcTemplate) : ObjectTreeDeleter {

    override fun deleteObjectTree(rootObjectClass: Class<out Any>, rootObjectIdValue: IDValue, deleteRootObject: Boolean): Int {
        val start = System.currentTimeMillis()
        val rootObjectHandle = MdaObjectHandle(rootObjectClass, rootObjectIdValue)
        sLogger.debug("Deleting object tree with rootObjectHandle={} deleteRootObject={}",
                rootObjectHandle, deleteRootObject)

        var deletedRecordsCount = 0

        // Delete composite or aggregated children
        deletedRecordsCount += deleteChildrenRecursively(rootObjectHandle)

        // Delete the root object
        if (deleteRootObject) {
            // Runs only after the whole subtree is gone, so the root row is the last of the tree
            // to be removed. When deleteRootObject is false, the total counts children only.
            deletedRecordsCount += deleteObject(rootObjectHandle)
        }

        val duration = System.currentTimeMillis() - start
        sLogger.debug("Done deleting object tree with rootObjectHandle={} deleteRootObject={}: {} total records have been deleted in {}ms",
                rootObjectHandle, deleteRootObject, deletedRecordsCount, duration)
        return deletedRecordsCount
    }

    /**
     * @param objectHandle the object handle who's children will be deleted
     * from the database, along with their own children, recursively.
     */
    private fun deleteChildrenRecursively(objectHandle: MdaObjectHandle): Int {
        val start = System.currentTimeMillis()
        sLogger.trace("Recursively deleting all children of {}", objectHandle)
        var deletedChildrenRecordsCount = 0
        // Each reference is processed fully, with all its nested levels, before the next one
        // starts. Reference order comes from childrenRefDefs.
        for (refDef in childrenRefDefs(objectHandle.objectClass)) {
            deletedChildrenRecordsCount += deleteRefDefChildrenRecursively(refDef, objectHandle)
        }
        val duration = System.currentTimeMillis() - start
        sLogger.trace("Done recursively deleting all children of {}: {} children deleted in {}ms", objectHandle, deletedChildrenRecordsCount, duration)
        return deletedChildrenRecordsCount
    }

    private fun deleteRefDefChildrenRecursively(refDef: RefDef, parentObjectHandle: MdaObjectHandle): Int {
        val startRefDef = System.currentTimeMillis()
        var deleteRefDefChildrenCount = 0
        sLogger.trace("Recursively deleting {} children of {}", refDef.fromRoleName, parentObjectHandle)

        // First, delete all children
        run {
            // Children are listed before their direct DELETE runs because grandchildren are found
            // through the child rows. Deleting first would leave the grandchildren unreachable,
            // and they would never be removed. This issues one SELECT per parent per reference,
            // recursing once per child object.
            for (childObjectHandle in listChildren(parentObjectHandle, refDef)) {
                deleteRefDefChildrenCount += deleteChildrenRecursively(childObjectHandle)
            }
            // One statement removes every direct child of this reference at once. The count is the
            // number of rows the update reports.
            deleteRefDefChildrenCount += deleteDirectChildren(parentObjectHandle, refDef)
        }

        val refDefDuration = System.currentTimeMillis() - startRefDef
        sLogger.trace("Done recursively deleting {} children of {}: {} children deleted in {}ms", refDef.fromRoleName, parentObjectHandle, deleteRefDefChildrenCount, refDefDuration)

        return deleteRefDefChildrenCount
    }

    private fun childrenRefDefs(objectClass: Class<out Any>): List<RefDef> {
        // Collects references declared on every descendant of the class. The set keeps a reference
        // shared by several descendants from being processed twice. Sorting with OwnedRefDefComp
        // fixes the deletion order, which the hash order would leave undefined.
        val allPossibleToChildRefDefs: MutableSet<RefDef> = HashSet()
        for (descendant in metaModel.getClassDescendants(objectClass)) {
            val toChildrenRefDefs = metaModel.getToChildrenRefDefs(descendant)
            allPossibleToChildRefDefs.addAll(toChildrenRefDefs)
        }
        return allPossibleToChildRefDefs.sortedWith(MetaModelHelper.OwnedRefDefComp())
    }

    /**
     * @param parentObjectHandle    the parent object.
     * @param toChildrenRefDef      the refdef that models the parent-children
     * association
     * @return all object handles of the direct children of a parent.
     */
    private fun listChildren(parentObjectHandle: MdaObjectHandle, toChildrenRefDef: RefDef): List<MdaObjectHandle> {
        val query = massDeleteSqlBuilder.buildSelectChildrenObjectHandleByRefDefQuery(parentObjectHandle.objectClass, parentObjectHandle.idValue, toChildrenRefDef)
        return jdbcTemplate.query(query.stmt, query.bindings, MassDeleteSqlBuilder.DeletedObjectHandleRowMapper(modelMapper, toChildrenRefDef.fromClass))
    }

    /**
     * Deletes all the direct children of a given object.
     *
     * @param parentObjectHandle    the owner of the children to be deleted.
     * @param toChildrenRefDef      the reference which links the children to the
     * parent.
     */
    private fun deleteDirectChildren(parentObjectHandle: MdaObjectHandle, toChildrenRefDef: RefDef): Int {
        // Deletes by parent ID and reference, not by the listed handles. This also removes
        // children that no listing returned.
        val query = massDeleteSqlBuilder.buildDeleteChildrenByRefDefQuery(parentObjectHandle.objectClass, parentObjectHandle.idValue, toChildrenRefDef)
        return jdbcTemplate.update(query.stmt, query.bindings)
    }

    /**
     * Actually deletes a given object from the datamodel.
     *
     * The identity of the object must be known.
     *
     * @param objectHandle      the object to be deleted.
     */
    private fun deleteObject(objectHandle: MdaObjectHandle): Int {
        val query = massDeleteSqlBuilder.buildDeleteObjectQuery(objectHandle.objectClass, objectHandle.idValue)
        return jdbcTemplate.update(query.stmt, query.bindings)
    }

    companion object {
        private val sLogger = LoggerFactory.getLogger(SimpleObjectTreeDeleter::class.java)
    }

}
