/*
 * Checks that the object a reference points to is one of the allowed candidates. The candidates
 * are obtained by calling the method named in the reference definition on the validated object. An
 * unset reference passes.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.validation.AbstractRefDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.util.invocation.InvocationUtils;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

import java.util.HashSet;
import java.util.Set;

public class ValidateRefMatchesCandidatesValidator extends AbstractRefDefValidator {

	@Override
	public ValidationReport validate(Object pObject, IValidationContext pValidationContext) {
		IDomainSubject obj = (IDomainSubject) pObject;
		ValidationReport rep = new ValidationReport();
		IDomainSubject referencedValue = (IDomainSubject) getReferencedValue(obj);
		if (referencedValue != null) {
			// The method is invoked by name, and its result is copied into a HashSet. Membership
			// therefore follows the candidates' equals and hashCode rather than identity.
			Set<Object> candidates = new HashSet<>(InvocationUtils.getCollection(obj, getRefDef().getFromGetCandidatesMethodName()));
			if (!candidates.contains(referencedValue)) {
				rep.addMessage(MDAValidationMessage.notInCandidates(obj, getRefDef(), referencedValue));
			}
		}
		return rep;
	}

}
