/*
 * Value type naming a class and one of its MDA properties as a validation target. Two targets with
 * the same class and name are equal.
 */
package com.drarara.commons.mda.validation;

import com.google.auto.value.AutoValue;

/**
 * Identifies a validated MDA property of a given class.
 */
@AutoValue
public abstract class MdaPropertyValidationTarget implements ValidationRegistry.ValidationTarget {

    /**
     * Throws a NullPointerException if either argument is null.
     */
    public static MdaPropertyValidationTarget mdaProperty(Class<?> validatedClass, String mdaPropertyName) {
        return new AutoValue_MdaPropertyValidationTarget(validatedClass, mdaPropertyName);
    }

    @Override
    public abstract Class<?> validatedObjectClass();

    public abstract String mdaPropertyName();

}
