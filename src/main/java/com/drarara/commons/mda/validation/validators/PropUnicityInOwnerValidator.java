package com.drarara.commons.mda.validation.validators;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.ObjMgrUtil;
import com.drarara.commons.util.invocation.InvocationUtils;

import java.util.Collection;

/**
 * Validator for PropertyDef that ensures their value are unique within their children objects. Ensures for
 * instance that two attributes in the same entity cannot have the same name, or that two Index in the same Model do
 * not
 * have the same position.
 */
public class PropUnicityInOwnerValidator extends AbstractUnicityValidator {

	/**
	 * Returns for a peer the value of the PropertyDef.
	 *
	 * @param pChild
	 * @return
	 */
	@Override
	protected Object getValueForInvolvedObject(IDomainSubject pChild) {
		// Peers are compared on the same property as the subject.
		return getPropValue(pChild);
	}
	
	
	@Override
	protected Collection<? extends IDomainSubject> getInvolvedObjects(IDomainSubject subject,PropDef propDef) {
		// When the metamodel defines a to-parent reference for the subject's class, the peers are
		// its parent's children.
		final RefDef toParent = propDef.getMetaModel().getToParentRefDef(subject.getClass());

		if (toParent != null) {
			// Go to parent
			final IDomainSubject parent = 
					(IDomainSubject) InvocationUtils.getSimpleProperty(subject, toParent.getBeanToRefName());
			return (Collection<? extends IDomainSubject>) InvocationUtils.getSimpleProperty(parent, toParent.getBeanFromRefName());
		} else {
			// Without a parent, uniqueness spans every object of the property's owner class held
			// by the object manager.
			final ObjMgr objMgr = ObjMgrUtil.getObjMgrHack(subject);
			return objMgr.getObjects((Class<? extends IDomainSubject>) propDef.getOwnerClass(), null);
		}

	}	

}
