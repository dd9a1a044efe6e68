package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.validation.AbstractPropDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * Validate that the Property has a valid email format
 *
 *
 */
public class EmailValidator extends AbstractPropDefValidator {

	@Override
	public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {

		final String emailAddress = (String) getPropValue((IDomainSubject) pObject);
		// Null counts as invalid, so unlike the list validator a missing address is reported.
		if (isValidEmail(emailAddress)) {
			return ValidationReport.EMPTY_REPORT;
		}
		return new ValidationReport(
				MDAValidationMessage.invalidEmailAddress((IDomainSubject) pObject, getPropDef(), emailAddress));

	}

	/**
	 * Check if the given String is a valid email address.
	 *
	 * @param pEmailAddress
	 *            Email address String.
	 * @return true if valid, false otherwise.
	 */
	public static boolean isValidEmail(final String pEmailAddress) {
		if (pEmailAddress == null) {
			return false;
		}

		try {
			// Strict parsing applies RFC 822 syntax rules; the built address is discarded because
			// only the exception matters.
			new InternetAddress(pEmailAddress, true);
		} catch (final AddressException ex) {
			return false;
		}
		return true;
	}

}
