package com.drarara.commons.mda.persistence.massdelete

import com.drarara.commons.mda.objmgr.IDValue

/**
 * Mass deletion only needs to handle MDA objects represented as:
 * - a [Class] which is the strict (no subclasses) object class
 * - an [IDValue] which is the ID (identity or natural) of the object
 */
data class MdaObjectHandle(val objectClass: Class<out Any>, val idValue: IDValue) {
    /**
     * Gives e.g. "Foo[<id>]" for log messages; the simple name drops the package.
     */
    override fun toString(): String {
        return objectClass.simpleName + "[" + idValue + "]"
    }
}
