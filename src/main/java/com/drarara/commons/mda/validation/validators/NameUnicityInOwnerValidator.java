/*
 * Runs the same owner-scoped uniqueness check as PropUnicityInOwnerValidator but reports a
 * duplicate as a duplicate name.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.ValidationMessage;

public class NameUnicityInOwnerValidator extends PropUnicityInOwnerValidator {

	@Override
	protected ValidationMessage<?> createDuplicateValueMessage(final IDomainSubject pSubject, final PropDef pPropDef,
			final IDomainSubject pOtherSubject, final Object pPropValue) {
		// The value is cast to String, so the checked property must hold strings or the cast
		// throws.
		return MDAValidationMessage.duplicateName(pSubject, pPropDef, (String) pPropValue);
	}

}
