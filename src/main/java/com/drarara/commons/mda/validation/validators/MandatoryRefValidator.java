package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.validation.AbstractRefDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

/**
 * RefDef validator on "to parent" properties, to be used with RefDef
 * that ensures that an attribute is not null. This validator ensures that the
 * property or the reference is not null
 *
 */
public class MandatoryRefValidator extends AbstractRefDefValidator {

	@Override
	public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
		final IDomainSubject obj = (IDomainSubject) pObject;
		final ValidationReport rep = new ValidationReport();

		// Only the referenced side is tested, and the RefDef type is not consulted, unlike the
		// children validators.
		final Object parent = getReferencedValue(obj);
		if (parent == null) {
			rep.addMessage(MDAValidationMessage.nullRefToDenied(obj, getRefDef()));
		}

		return rep;

	}

}
