package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.validation.AbstractRefDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

/**
 * Validator for references where ensures that an reference attribute is not null. This validator ensures that the
 * referencing property or the referenced object is not null. Basically, it is meant to check for references that are
 * recommended rather than mandatory or optional. Emits a warning rather than an error.
 *
 */
public class RecommendedRefValidator extends AbstractRefDefValidator {

	@Override
	public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
		final IDomainSubject obj = (IDomainSubject) pObject;
		final ValidationReport rep = new ValidationReport();

		// Only the referenced side is checked, and only for null; a missing reference yields a
		// warning rather than an error.
		final Object parent = getReferencedValue(obj);
		if (parent == null) {
			rep.addMessage(MDAValidationMessage.recommendedNotNullRefTo(obj, getRefDef()));
		}

		return rep;

	}

}
