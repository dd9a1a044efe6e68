package com.drarara.commons.validation;

/**
 * What a validation run hands to each validator besides the validated object.
 */
public interface IValidationContext {

}
