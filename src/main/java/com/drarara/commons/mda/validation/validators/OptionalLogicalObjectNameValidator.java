package com.drarara.commons.mda.validation.validators;

import com.google.common.base.Strings;
import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

/**
 * Variant of the {@link LogicalObjectNameValidator} that accepts empty names. This validator will eliminate empty or
 * null strings without any error message.
 */
public class OptionalLogicalObjectNameValidator extends LogicalObjectNameValidator {

    @Override
    public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
        // For optional properties, we accept null or empty strings
        if (Strings.isNullOrEmpty((String) getPropValue((IDomainSubject) pObject))) {
            // Returning early skips the parent's null check, which would otherwise report an empty
            // name as denied.
            return ValidationReport.EMPTY_REPORT;
        }

        return super.validate(pObject, pValidationContext);
    }

}
