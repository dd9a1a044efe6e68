/*
 * Immutable holder of a class and an MDA reference name, created through
 * MdaReferenceValidationTarget.mdaReference. Both values are required, and equals, hashCode and
 * toString each use these two fields. Any MdaReferenceValidationTarget holding the same class and
 * name compares equal, so instances can serve as lookup keys.
 */
package com.drarara.commons.mda.validation;

final class AutoValue_MdaReferenceValidationTarget extends MdaReferenceValidationTarget {

    private final Class<?> validatedObjectClass;
    private final String mdaReferenceName;

    AutoValue_MdaReferenceValidationTarget(
            Class<?> validatedObjectClass,
            String mdaReferenceName) {
        // Each null check throws a NullPointerException naming the field, so neither field is ever
        // null and equals and hashCode need no null guards.
        if (validatedObjectClass == null) {
            throw new NullPointerException("Null validatedObjectClass");
        }
        this.validatedObjectClass = validatedObjectClass;
        if (mdaReferenceName == null) {
            throw new NullPointerException("Null mdaReferenceName");
        }
        this.mdaReferenceName = mdaReferenceName;
    }

    @Override
    public Class<?> validatedObjectClass() {
        return validatedObjectClass;
    }

    @Override
    public String mdaReferenceName() {
        return mdaReferenceName;
    }

    @Override
    public String toString() {
        return "MdaReferenceValidationTarget{"
             + "validatedObjectClass=" + validatedObjectClass + ", "
             + "mdaReferenceName=" + mdaReferenceName
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any MdaReferenceValidationTarget and compares it through its accessors.
        if (o instanceof MdaReferenceValidationTarget) {
            MdaReferenceValidationTarget that = (MdaReferenceValidationTarget) o;
            if (this.validatedObjectClass.equals(that.validatedObjectClass()) &&
                 this.mdaReferenceName.equals(that.mdaReferenceName())) {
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
        h$ ^= mdaReferenceName.hashCode();
        return h$;
    }

}
