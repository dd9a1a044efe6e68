package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.validation.AbstractPropDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.util.lang.StringUtils;
import com.drarara.commons.util.naming.NameUtil;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

/**
 * Validator on the physical name of a database object that accepts null or empty names. When set, the name must be
 * valid according to {@link NameUtil#isValidDBObjectName(String)} and must not be longer than 30 characters.
 *
 * @see DBObjectNameValidator
 */
public class OptionalDBObjectNameValidator extends AbstractPropDefValidator {

	@Override
	public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
		final IDomainSubject obj = (IDomainSubject) pObject;
		final ValidationReport rep = new ValidationReport();
		final String nameValue = (String) getPropValue(obj);

		// Names without text pass with no message.
		if (StringUtils.hasText(nameValue)) {
			// 30 characters pass, 31 are reported. The syntax check still runs, so both messages
			// can appear.
			if (nameValue.length() > 30) {
				rep.addMessage(MDAValidationMessage.maxLengthExceeded(obj, getPropDef(),
						30));
			}
			if (!NameUtil.isValidDBObjectName(nameValue)) {
				rep.addMessage(MDAValidationMessage.invalidPhysicalName(obj, getPropDef(), nameValue));
			}
		}
		return rep;
	}
}
