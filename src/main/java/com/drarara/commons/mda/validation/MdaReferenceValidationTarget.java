/*
 * Value type naming a class and one of its MDA references as a validation target. Two targets with
 * the same class and name are equal.
 */
package com.drarara.commons.mda.validation;

import com.google.auto.value.AutoValue;

/**
 * Identifies a validated MDA reference of a given class.
 */
@AutoValue
public abstract class MdaReferenceValidationTarget implements ValidationRegistry.ValidationTarget {

    @Override
    public abstract Class<?> validatedObjectClass();

    public abstract String mdaReferenceName();

    /**
     * Throws a NullPointerException if either argument is null.
     */
    public static MdaReferenceValidationTarget mdaReference(Class<?> validatedObjectClass, String mdaReferenceName) {
        return new AutoValue_MdaReferenceValidationTarget(validatedObjectClass, mdaReferenceName);
    }

}
