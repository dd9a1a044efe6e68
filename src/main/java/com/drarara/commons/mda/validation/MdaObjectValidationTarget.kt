package com.drarara.commons.mda.validation

/**
 * Container for a [Class]. Used as [ValidationTarget] registration in the [ValidationRegistry].
 *
 * To denote the mandatory interface of [MdaObject], the class should be configured with
 * the generic form `MdaObject<*>`:
 *
 * ```kotlin
 * MdaObjectValidationTarget(MdaObject<*>::class.java)
 * ```
 */
data class MdaObjectValidationTarget(val validatedClass: Class<*>) : ValidationRegistry.ValidationTarget {

    /**
     * Type arguments are erased, so MdaObject<*>::class.java returns the same Class as the raw
     * MdaObject.
     */
    override fun validatedObjectClass(): Class<*> = validatedClass

}
