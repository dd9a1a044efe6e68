/*
 * Ensures no other object in the same owner scope points to the same target through this RefDef.
 * getInvolvedObjects finds the peers, either the parent's children or every managed object of the
 * subject's class. validate then compares each peer's referenced value with the subject's and
 * stops at the first match. A null reference on the subject is itself reported as an error.
 */
package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.ObjMgrUtil;
import com.drarara.commons.mda.validation.AbstractRefDefValidator;
import com.drarara.commons.mda.validation.messages.MDAValidationMessage;
import com.drarara.commons.util.invocation.InvocationUtils;
import com.drarara.commons.validation.IValidationContext;
import com.drarara.commons.validation.ValidationMessage;
import com.drarara.commons.validation.ValidationReport;

import java.util.Collection;

/**
 * Validator for RefDef that ensures that an owner can have only one of a child. Practically, it ensures that no other
 * instances of the same class references the same target element.
 */
public class RefUnicityInOwnerValidator extends AbstractRefDefValidator {

	/**
	 * Uses the to-parent RefDef of the subject's runtime class. When one exists, the parent is
	 * read through the bean property named by getBeanToRefName and its children through
	 * getBeanFromRefName; otherwise every object of that class held by the subject's ObjMgr is
	 * returned.
	 */
	protected Collection<? extends IDomainSubject> getInvolvedObjects(IDomainSubject subject) {
		final RefDef toParent = getMetaModel().getToParentRefDef(subject.getClass());

		if (toParent != null) {
			// Go to parent
			final IDomainSubject parent = 
					(IDomainSubject) InvocationUtils.getSimpleProperty(subject, toParent.getBeanToRefName());
			return (Collection<? extends IDomainSubject>) InvocationUtils.getSimpleProperty(parent, toParent.getBeanFromRefName());
		} else {
			final ObjMgr objMgr = ObjMgrUtil.getObjMgrHack(subject);
			return objMgr.getObjects(subject.getClass(), null);
		}

	}	

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.drarara.commons.mda.validation.AbstractRefDefValidator#validate(java.lang.Object,
	 * com.drarara.commons.validation.IValidationContext)
	 */
	@Override
	public ValidationReport validate(final Object pObject, final IValidationContext pValidationContext) {
		final IDomainSubject subject = (IDomainSubject) pObject;
		final IDomainSubject referencedValue = (IDomainSubject) getReferencedValue(subject);
		final ValidationReport rep = new ValidationReport();

		if (referencedValue != null) {
			final Collection<? extends IDomainSubject> siblings = getInvolvedObjects(subject);

			for (final IDomainSubject sibling : siblings) {
				// The subject appears in its own peer list, so it is skipped by equals to avoid
				// matching itself.
				if (!sibling.equals(subject)) {

					final Object siblingReferencedValue = getReferencedValue(sibling);

					if (siblingReferencedValue != null && siblingReferencedValue.equals(referencedValue)) {
						rep.addMessage(
								createDuplicateValueMessage(subject, this.getRefDef(), sibling, referencedValue));
						// Only the first match is reported: with peers A, B and C where A and C
						// both reference T, validating A adds one message for C and stops, and
						// validating C adds one for A.
						break;
					}
				}
			}
		} else {
			rep.addMessage(MDAValidationMessage.nullRefToDenied(subject, getRefDef()));
		}
		return rep;
	}

	/**
	 * Factory method for duplicate messages.
	 *
	 * @param pSubject
	 * @param pRefDef
	 * @param pSibling
	 * @param pReferencedSubject
	 * @return
	 */
	private ValidationMessage<?> createDuplicateValueMessage(final IDomainSubject pSubject, final RefDef pRefDef,
			final IDomainSubject pSibling, final IDomainSubject pReferencedSubject) {
		return MDAValidationMessage.duplicateReferencedValue(pSubject, pRefDef, pReferencedSubject);
	}
}
