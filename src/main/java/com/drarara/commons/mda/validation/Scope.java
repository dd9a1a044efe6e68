package com.drarara.commons.mda.validation;

/**
 * Represents the scope of a given validation.
 */
public enum Scope {
    /**
     * UI scope.
     */
    UI,

    /**
     * Whole scope.
     */
    FULL
}
