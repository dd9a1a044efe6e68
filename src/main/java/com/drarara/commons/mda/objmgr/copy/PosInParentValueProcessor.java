/*
 * Computes a new position for a copied object instead of copying the old one. The siblings of the
 * subject are read through its parent reference; when the owner class has no parent reference, the
 * objects of that class come from the work unit instead. The result is one more than the highest
 * value among them, and a null value is returned unchanged.
 */
package com.drarara.commons.mda.objmgr.copy;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.workunit.IWorkUnit;
import com.drarara.commons.util.invocation.InvocationUtils;

import java.util.Collection;

/**
 * Process to compute value of for pos in parents fields after copy
 *
 */
public class PosInParentValueProcessor implements ObjMgrCopier.ValueCopyProcessor {

	/**
	 * Queried only when the owner class has no reference to a parent.
	 */
	private IWorkUnit unit;

	public PosInParentValueProcessor(IWorkUnit unit) {
		this.unit = unit;
	}

	@Override
	public Object copyValue(Object pSubject, PropDef propDef, Object value) {
		if (value != null) {
			RefDef toParent = propDef.getMetaModel().getToParentRefDef(propDef.getOwnerClass());
			Collection<? extends IDomainSubject> children;

			// if we have a parent, search for positions among siblings
			// otherwise, search among root objects
			if (toParent != null) {
				IDomainSubject parent = (IDomainSubject) InvocationUtils.getSimpleProperty(pSubject,
						toParent.getBeanToRefName());
				children = (Collection<? extends IDomainSubject>) InvocationUtils.getSimpleProperty(parent,
						toParent.getBeanFromRefName());
			} else {
				children = unit.getObjects((Class<? extends IDomainSubject>) propDef.getOwnerClass(), null);
			}

			// highest position already used
			int maxPosInParent = 0;

			for (IDomainSubject child : children) {
				Object res = InvocationUtils.getSimpleProperty(child, propDef.getBeanPropName());
				if (res != null) {
					// The property must hold an Integer; sibling values 1, 3 and null give a
					// maximum of 3, so 4 is returned, and no siblings give 1.
					maxPosInParent = Math.max(maxPosInParent, (Integer) res);
				}
			}

			value = Integer.valueOf(maxPosInParent + 1);
		}
		return value;
	}
}
