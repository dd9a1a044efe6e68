/*
 * Checks that a text property holds a comma-separated list of email addresses. It reports one
 * error for each entry that EmailValidator.isValidEmail rejects, and a value that
 * StringUtils.hasText does not accept passes with no message.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.validation.AbstractPropDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.util.lang.StringUtils;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

/**
 * Validate that the Property as a list of valid email, separated by ','.
 *
 */
public class EmailListValidator extends AbstractPropDefValidator {

    @Override
    public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
        final String emailAddresses = (String) getPropValue((IDomainSubject) pObject);
        final ValidationReport report = new ValidationReport();
        if (StringUtils.hasText(emailAddresses)) {
            final String[] emailAddressArray = StringUtils.split(emailAddresses, ",");
            for (final String emailAddress : emailAddressArray) {
                // isValidEmail returns false for a null entry and otherwise parses the entry
                // strictly with InternetAddress.
                if (!EmailValidator.isValidEmail(emailAddress)) {
                    report.addMessage(
                            MDAValidationMessage.invalidEmailAddress((IDomainSubject) pObject, getPropDef(), emailAddress));
                }
            }

        }

        return report;
    }

}
