/*
 * Runs the owner-scoped uniqueness check of PropUnicityInOwnerValidator and reports a duplicate as
 * a duplicate position.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.ValidationMessage;

public class PositionUnicityInOwnerValidator extends PropUnicityInOwnerValidator {

    @Override
    protected ValidationMessage<?> createDuplicateValueMessage(final IDomainSubject pSubject, final PropDef pPropDef,
            final IDomainSubject pOtherSubject, final Object pPropValue) {
        // The value is cast to Integer, so a property holding any other type throws
        // ClassCastException when a duplicate is found.
        return MDAValidationMessage.duplicatePosition(pSubject, pPropDef, (Integer) pPropValue);
    }

}
