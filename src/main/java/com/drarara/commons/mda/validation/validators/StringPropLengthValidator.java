/*
 * Checks that a string property of a domain object fits the maximum length set by its property
 * type. Values that are null, and types not marked length-validatable, always pass.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.validation.AbstractPropDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

public class StringPropLengthValidator extends AbstractPropDefValidator {

	@Override
	public ValidationReport validate(Object pObject, IValidationContext pValidationContext) {
		IDomainSubject obj = (IDomainSubject) pObject;
		ValidationReport rep = new ValidationReport();
		String value = (String) getPropValue(obj);
		PropDef propDef = getPropDef();
		// The value is cast to String, so this validator only fits string-valued properties.
		if (value != null && propDef.getPropType().isLengthValidatable()) {
			int actualLen = value.length();
			int maxLen = propDef.getPropType().getToStrMaxLen();
			// Length is counted in Java chars. For example, with a maximum of 10, an 11-char value
			// adds one message and a 10-char value passes.
			if (actualLen > maxLen) {
				rep.addMessage(MDAValidationMessage.maxLengthExceeded(obj, getPropDef(), maxLen));
			}
		}
		return rep;
	}

}
