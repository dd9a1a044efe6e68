/*
 * Immutable holder of a class and an MDA property name, created through
 * MdaPropertyValidationTarget.mdaProperty. Both values are required, and equals, hashCode and
 * toString each use these two fields. Any MdaPropertyValidationTarget holding the same class and
 * name compares equal, so instances can serve as lookup keys.
 */
package com.drarara.commons.mda.validation;

final class AutoValue_MdaPropertyValidationTarget extends MdaPropertyValidationTarget {

    private final Class<?> validatedObjectClass;
    private final String mdaPropertyName;

    AutoValue_MdaPropertyValidationTarget(
            Class<?> validatedObjectClass,
            String mdaPropertyName) {
        // Each null check throws a NullPointerException naming the field, so neither field is ever
        // null and equals and hashCode need no null guards.
        if (validatedObjectClass == null) {
            throw new NullPointerException("Null validatedObjectClass");
        }
        this.validatedObjectClass = validatedObjectClass;
        if (mdaPropertyName == null) {
            throw new NullPointerException("Null mdaPropertyName");
        }
        this.mdaPropertyName = mdaPropertyName;
    }

    @Override
    public Class<?> validatedObjectClass() {
        return validatedObjectClass;
    }

    @Override
    public String mdaPropertyName() {
        return mdaPropertyName;
    }

    @Override
    public String toString() {
        return "MdaPropertyValidationTarget{"
             + "validatedObjectClass=" + validatedObjectClass + ", "
             + "mdaPropertyName=" + mdaPropertyName
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any MdaPropertyValidationTarget and compares it through its accessors.
        if (o instanceof MdaPropertyValidationTarget) {
            MdaPropertyValidationTarget that = (MdaPropertyValidationTarget) o;
            if (this.validatedObjectClass.equals(that.validatedObjectClass()) &&
                 this.mdaPropertyName.equals(that.mdaPropertyName())) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Computes ((1000003 ^ classHash) * 1000003) ^ nameHash with int overflow wrapping. Equal
        // targets share both field hashes, so their hash codes match.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= validatedObjectClass.hashCode();
        h$ *= 1000003;
        h$ ^= mdaPropertyName.hashCode();
        return h$;
    }

}
