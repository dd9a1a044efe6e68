/*
 * Reports a referenced object that nothing points back to. The check depends on the kind of the
 * configured reference definition. For the three ref kinds it asks for the collection of values
 * referencing the object and fails when that collection is empty. For the three prop kinds it asks
 * for the single referencing value and fails when it is null. Any other kind produces an empty
 * report.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.validation.AbstractRefDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

import java.util.Collection;

public class ReferencedObjectUsedValidator extends AbstractRefDefValidator {

	@Override
	public ValidationReport validate(Object pObject, IValidationContext pValidationContext) {
		IDomainSubject obj = (IDomainSubject) pObject;
		ValidationReport rep = new ValidationReport();
		// The ref kinds hold many referencing values, so emptiness of the collection is the test.
		if (getRefDef().getType().equals(RefDef.RefType.MANDATORY_REF)
				|| getRefDef().getType().equals(RefDef.RefType.NULLABLE_REF)
				|| getRefDef().getType().equals(RefDef.RefType.OWNERSHIP_REF)) {
			Collection<?> children = getReferencingValues(obj);
			if (children.isEmpty()) {
				rep.addMessage(MDAValidationMessage.referencedObjectNeverUsed(obj));
			}
		} else if (getRefDef().getType().equals(RefDef.RefType.MANDATORY_PROP)
				|| getRefDef().getType().equals(RefDef.RefType.NULLABLE_PROP)
				|| getRefDef().getType().equals(RefDef.RefType.OWNERSHIP_PROP)) {
			// The prop kinds hold at most one referencing value, so null is the test.
			Object child = getReferencingValue(obj);
			if (child == null) {
				rep.addMessage(MDAValidationMessage.referencedObjectNeverUsed(obj));
			}
		}
		return rep;
	}

}
