package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

/**
 * Validator on the physical name of a database object. The name must not be
 * null or empty, must be valid according to
 * {@link com.drarara.commons.util.naming.NameUtil#isValidDBObjectName(String)}
 * and must not be longer than 30 characters.
 *
 * @see OptionalDBObjectNameValidator
 */
public class DBObjectNameValidator extends OptionalDBObjectNameValidator {

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.drarara.commons.mda.validation.validators.OptionalDBObjectNameValidator#validate(
	 * java.lang.Object, com.drarara.commons.validation.IValidationContext)
	 */
	@Override
	public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
		final IDomainSubject obj = (IDomainSubject) pObject;
		final String nameValue = (String) getPropValue(obj);
		final ValidationReport rep;
		// Null and empty names get a single denial message here; only non-empty names reach the
		// parent's length and physical-name checks, which accept blank names silently.
		if (nameValue == null || nameValue.length() == 0) {
			rep = new ValidationReport();
			rep.addMessage(MDAValidationMessage.nullPropValDenied(obj, getPropDef()));
		} else {
			rep = super.validate(pObject, pValidationContext);
		}
		return rep;
	}
}
