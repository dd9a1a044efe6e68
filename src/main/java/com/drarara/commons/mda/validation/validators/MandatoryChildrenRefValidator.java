/*
 * Reports an error when the owner side of a reference is empty, choosing how to read it from the
 * RefDef type. Collection-valued types need at least one element and single-valued types need a
 * non-null value. Any other type is not checked and yields an empty report.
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
 * RefDef validator on "to children" properties, to be used with toChildren RefDef to ensure the
 * owner has children into the reference
 *
 */
public class MandatoryChildrenRefValidator extends AbstractRefDefValidator {

    @Override
    public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {

        final IDomainSubject obj = (IDomainSubject) pObject;
        final ValidationReport rep = new ValidationReport();

        // For MANDATORY_REF, NULLABLE_REF and OWNERSHIP_REF the referencing side is read as a
        // collection, so only an empty collection counts as missing.
        if (getRefDef().getType().equals(RefDef.RefType.MANDATORY_REF)
                || getRefDef().getType().equals(RefDef.RefType.NULLABLE_REF)
                || getRefDef().getType().equals(RefDef.RefType.OWNERSHIP_REF)) {
            final Collection<?> children = getReferencingValues(obj);
            if (children.isEmpty()) {
                rep.addMessage(MDAValidationMessage.emptyCollectionDenied(obj, getRefDef()));
            }
        } else if (getRefDef().getType().equals(RefDef.RefType.MANDATORY_PROP)
                || getRefDef().getType().equals(RefDef.RefType.NULLABLE_PROP)
                || getRefDef().getType().equals(RefDef.RefType.OWNERSHIP_PROP)) {
            // The *_PROP types hold one referencing object, and a null one produces
            // nullRefFromDenied.
            final Object child = getReferencingValue(obj);
            if (child == null) {
                rep.addMessage(MDAValidationMessage.nullRefFromDenied(obj, getRefDef()));
            }

        }
        return rep;

    }

}
