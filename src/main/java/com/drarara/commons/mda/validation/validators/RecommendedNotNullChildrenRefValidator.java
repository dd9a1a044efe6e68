/*
 * Mirrors MandatoryChildrenRefValidator but emits warnings instead of errors. Depending on the
 * RefDef type, an empty collection-valued reference or a null single-valued one yields a
 * recommendation message, and other types are not checked.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.validation.AbstractRefDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

import java.util.Collection;

/**
 * RefDef validator on "to children" properties that recommends the owner has children into the reference.
 * Emits a warning rather than an error.
 *
 */
public class RecommendedNotNullChildrenRefValidator extends AbstractRefDefValidator {

	@Override
	public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {

		final IDomainSubject obj = (IDomainSubject) pObject;
		final ValidationReport rep = new ValidationReport();

		// For MANDATORY_REF, NULLABLE_REF and OWNERSHIP_REF the referencing side is a collection,
		// and an empty one gives recommendedNonEmptyCollection.
		if (getRefDef().getType().equals(RefDef.RefType.MANDATORY_REF)
				|| getRefDef().getType().equals(RefDef.RefType.NULLABLE_REF)
				|| getRefDef().getType().equals(RefDef.RefType.OWNERSHIP_REF)) {

			final Collection<?> children = getReferencingValues(obj);
			if (children.isEmpty()) {
				rep.addMessage(MDAValidationMessage.recommendedNonEmptyCollection(obj, getRefDef()));
			}
		} else if (getRefDef().getType().equals(RefDef.RefType.MANDATORY_PROP)
				|| getRefDef().getType().equals(RefDef.RefType.NULLABLE_PROP)
				|| getRefDef().getType().equals(RefDef.RefType.OWNERSHIP_PROP)) {

			// For the *_PROP types a single referencing object is read, and null gives
			// recommendedNotNullRefFrom.
			final Object child = getReferencingValue(obj);
			if (child == null) {
				rep.addMessage(MDAValidationMessage.recommendedNotNullRefFrom(obj, getRefDef()));
			}
		}

		// A RefDef of any other type reaches here with an empty report.
		return rep;

	}

}
