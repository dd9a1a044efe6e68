/*
 * Checks a logical object name: a missing or empty name is an error, and a set name is tested for
 * length and for NameUtil.isValidName. The static validateLogicalName holds every check so other
 * code can call it with its own report, while validate only reads the property and collects the
 * result.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.validation.AbstractPropDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.util.naming.NameUtil;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

/**
 * Validator on the logical name of an object. The name must not be null or
 * empty, must be valid according to {@link NameUtil#isValidName(String)} and
 * must not be longer than 128 characters.
 */
public class LogicalObjectNameValidator extends AbstractPropDefValidator {

    @Override
    public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
        final IDomainSubject obj = (IDomainSubject) pObject;
        final String nameValue = (String) getPropValue(obj);
        final ValidationReport rep = new ValidationReport();
        validateLogicalName(obj, getPropDef(), nameValue, rep);
        return rep;
    }

    /**
     * Adds messages to the given report and returns false whenever it added any. A null or empty
     * name yields only the null message, because length and format are checked only for a set
     * name.
     */
    public static boolean validateLogicalName(final IDomainSubject obj, final PropDef pPropDef, final String nameValue,
            final ValidationReport rep) {
        boolean valid = true;
        if (nameValue == null || nameValue.length() == 0) {
            rep.addMessage(MDAValidationMessage.nullPropValDenied(obj, pPropDef));
            valid = false;
        } else {
            // The two checks are independent: a 129-character name with invalid characters gets
            // both messages, while a 128-character one passes the length test.
            if (nameValue.length() > 128) {
                rep.addMessage(MDAValidationMessage.maxLengthExceeded(obj, pPropDef, 128));
                valid = false;
            }
            if (!NameUtil.isValidName(nameValue)) {
                rep.addMessage(MDAValidationMessage.invalidLogicalName(obj, pPropDef, nameValue));
                valid = false;
            }
        }
        return valid;
    }

}
