/*
 * Immutable pairing of a validator with the set of scopes it applies to, used as
 * ValidationRegistry.ValidatorWithScopes. Both values are required, and equals, hashCode and
 * toString each use these two fields. Two pairings are equal when their validators are equal and
 * their scope sets hold the same constants.
 */
package com.drarara.commons.mda.validation;

import com.drarara.commons.validation.IValidator;

import java.util.EnumSet;

final class AutoValue_ValidationRegistry_ValidatorWithScopes extends ValidationRegistry.ValidatorWithScopes {

    private final IValidator validator;
    private final EnumSet<Scope> scopes;

    AutoValue_ValidationRegistry_ValidatorWithScopes(
            IValidator validator,
            EnumSet<Scope> scopes) {
        // Each null check throws a NullPointerException naming the field, so neither field is ever
        // null and equals and hashCode need no null guards.
        if (validator == null) {
            throw new NullPointerException("Null validator");
        }
        this.validator = validator;
        if (scopes == null) {
            throw new NullPointerException("Null scopes");
        }
        this.scopes = scopes;
    }

    @Override
    public IValidator validator() {
        return validator;
    }

    @Override
    public EnumSet<Scope> scopes() {
        return scopes;
    }

    @Override
    public String toString() {
        return "ValidatorWithScopes{"
             + "validator=" + validator + ", "
             + "scopes=" + scopes
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Accepts any ValidatorWithScopes and compares it through its accessors.
        if (o instanceof ValidationRegistry.ValidatorWithScopes) {
            ValidationRegistry.ValidatorWithScopes that = (ValidationRegistry.ValidatorWithScopes) o;
            if (this.validator.equals(that.validator()) &&
                 this.scopes.equals(that.scopes())) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Computes ((1000003 ^ validatorHash) * 1000003) ^ scopesHash with int overflow wrapping.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= validator.hashCode();
        h$ *= 1000003;
        h$ ^= scopes.hashCode();
        return h$;
    }

}
