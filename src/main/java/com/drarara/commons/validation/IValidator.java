package com.drarara.commons.validation;

/**
 * Checks an object and reports what is wrong with it.
 */
public interface IValidator {

	/**
	 * @param pObject the object to validate.
	 * @param pValidationContext the context of the validation run.
	 * @return the messages about the object; an empty report if it is valid.
	 */
	public ValidationReport validate(Object pObject, IValidationContext pValidationContext);

}
