package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.validation.AbstractPropDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationMessage;
import com.drarara.commons.validation.ValidationReport;

import java.util.Collection;

/**
 * Define validator on uniqueness of a given property within the domainsubject
 * children of an owner
 *
 *
 */
public abstract class AbstractUnicityValidator extends AbstractPropDefValidator {

    /*
     * (non-Javadoc)
     *
     * @see com.drarara.commons.mda.validation.AbstractPropDefValidator#validate(java.lang.Object,
     * com.drarara.commons.validation.IValidationContext)
     */
    @Override
    public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
    	// The cast assumes the validator is only attached to domain subjects; any other object
    	// throws ClassCastException.
    	final IDomainSubject subject = (IDomainSubject)pObject;
    	final PropDef propDef = getPropDef();
		final Object propValue = getPropValue(subject);
        final ValidationReport rep = new ValidationReport();

        // A null value is reported as denied rather than skipped, so every unicity validator also
        // makes the property mandatory.
        if (propValue != null) {

            final Collection<? extends IDomainSubject> children = getInvolvedObjects(subject,propDef);

            for (final IDomainSubject child : children) {
                // The subject is normally among the involved objects and must be skipped, or its
                // value would always match itself.
                if (!child.equals(subject)) {

                    final Object childPropValue = getValueForInvolvedObject(child);
                    if (childPropValue != null && childPropValue.equals(propValue)) {
                        rep.addMessage(createDuplicateValueMessage(subject, getPropDef(), child, propValue));
                        // At most one duplicate message per subject; the remaining peers are not
                        // scanned.
                        break;
                    }
                }
            }
        } else {
                rep.addMessage(MDAValidationMessage.nullPropValDenied(subject, getPropDef()));
            }
        return rep;
   }

    /**
     * Returns the value to use in the unicity test.
     *
     * @param pChild
     *            One of the children of the owner
     * @return a value that should be unique in the list of children.
     */
    protected abstract Object getValueForInvolvedObject(IDomainSubject pChild);

    /**
     * Returns the peers among which the value must be unique; the result may include the subject
     * itself.
     */
    protected abstract Collection<? extends IDomainSubject> getInvolvedObjects(IDomainSubject pSubject,PropDef propDef);


    /**
     * Factory method for duplicate messages. May be overridden by subclasses to provide the specific duplication message
     * for the property evaluated.
     *
     * @param pSubject
     * @param pPropDef
     * @param pOtherSubject
     * @param pPropValue
     * @return
     */
    protected ValidationMessage<?> createDuplicateValueMessage(final IDomainSubject pSubject, final PropDef pPropDef,
            final IDomainSubject pOtherSubject, final Object pPropValue) {
        return MDAValidationMessage.duplicateValue(pSubject, pPropDef, pPropValue);
    }
}
