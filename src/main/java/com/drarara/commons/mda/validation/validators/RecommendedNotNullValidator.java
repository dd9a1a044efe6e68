/*
 * Warns, rather than fails, when a property is unset: null and the empty string both count as
 * unset.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.validation.AbstractPropDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

/**
 * Property validator that verifies if an attribute is not null, and otherwise marks a warning.
 *
 *
 */
public class RecommendedNotNullValidator extends AbstractPropDefValidator {

	@Override
	public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
		final IDomainSubject obj = (IDomainSubject) pObject;
		final ValidationReport rep = new ValidationReport();
		final Object value = getPropValue(obj);
		if (value == null) {
			// The same message is used for null and for empty, so the report does not tell them
			// apart.
			rep.addMessage(MDAValidationMessage.recommendedNotNullProp(obj, getPropDef()));
		} else if (value instanceof String) {
			final String stringValue = (String) value;
			if (stringValue.isEmpty()) {
				rep.addMessage(MDAValidationMessage.recommendedNotNullProp(obj, getPropDef()));
			}
		}

		return rep;
	}

}
