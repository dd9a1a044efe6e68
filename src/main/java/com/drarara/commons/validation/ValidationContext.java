package com.drarara.commons.validation;

/**
 * A validation context that carries nothing.
 */
public class ValidationContext implements IValidationContext {

}
