package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.validation.AbstractPropDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationReport;

/**
 * Property validator that ensures that an attribute is not null.
 */
public class MandatoryPropValidator extends AbstractPropDefValidator {

    /** Indicates whether this validator uses a warning or an error. */
    private boolean mUseWarning = false;

    /**
     * Sets to true to use warning messages instead of standard error messages.
     * Default behavior is to use error messages.
     *
     * @param pUseWarning
     *            <code>true</code> to use warning messages, <code>false</code>
     *            to use error messages.
     */
    public void setUseWarning(final boolean pUseWarning) {
        // Only the message kind changes; the null test stays the same either way.
        mUseWarning = pUseWarning;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.drarara.commons.mda.validation.AbstractPropDefValidator#validate(java.lang.Object,
     * com.drarara.commons.validation.IValidationContext)
     */
    @Override
    public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
        final IDomainSubject obj = (IDomainSubject) pObject;
        final ValidationReport rep = new ValidationReport();

        final Object value = getPropValue(obj);

        // An empty string counts as missing just like null.
        if (isPropValueNull(value)) {
            if (mUseWarning) {
                rep.addMessage(MDAValidationMessage.recommendedNotNullProp(obj, getPropDef()));
            } else {
                rep.addMessage(MDAValidationMessage.nullPropValDenied(obj, getPropDef()));
            }
        }

        return rep;
    }

    /**
     * Tests if a given property value is null.
     *
     * @param pValue
     * @return true if the property value is considered as null, false otherwise.
     */
    public static boolean isPropValueNull(final Object pValue) {

        if (pValue == null) {
            return true;
        }

        // Only strings get the emptiness test: a whitespace-only string or an empty collection
        // counts as set.
        if (pValue instanceof String) {
            return ((String) pValue).isEmpty();
        }

        return false;
    }

}
