/*
 * Computes a value for a copied object that no sibling already uses, instead of copying the old
 * one. The siblings of the subject are found through its parent reference; when the owner class
 * has no parent reference, the objects of that class come from the work unit instead. The string
 * forms of their values, together with the original string, are passed to
 * NameUtil.createUnusedName, and a null value is returned unchanged.
 */
package com.drarara.commons.mda.objmgr.copy;

import com.drarara.commons.mda.domainsubject.IDomainSubject;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.workunit.IWorkUnit;
import com.drarara.commons.util.invocation.InvocationUtils;
import com.drarara.commons.util.naming.NameUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Process to compute a unique field in parent.
 * 
 *
 */
public class UniquePropInOwnerValueProcessor implements ObjMgrCopier.ValueCopyProcessor {

	/**
	 * Used only to list objects of the owner class when it has no parent reference.
	 */
	private IWorkUnit unit;

	public UniquePropInOwnerValueProcessor(IWorkUnit unit) {
		this.unit = unit;
	}

	@Override
	public Object copyValue(Object pSubject, PropDef propDef, Object value) {
		if (value != null) {
			RefDef toParent = propDef.getMetaModel().getToParentRefDef(propDef.getOwnerClass());
			Collection<? extends IDomainSubject> children;

			// if we have a parent, search for conflicting names with siblings
			// otherwise, search among root objects
			if (toParent != null) {
				IDomainSubject parent = (IDomainSubject) InvocationUtils.getSimpleProperty(pSubject,
						toParent.getBeanToRefName());
				children = (Collection<? extends IDomainSubject>) InvocationUtils.getSimpleProperty(parent,
						toParent.getBeanFromRefName());
			} else {
				children = unit.getObjects((Class<? extends IDomainSubject>) propDef.getOwnerClass(), null);
			}

			// collect names already used
			Set<String> usedName = new HashSet<String>();

			for (IDomainSubject child : children) {
				Object res = InvocationUtils.getSimpleProperty(child, propDef.getBeanPropName());
				if (res != null) {
					// Values are compared as strings, so properties that are not Strings still
					// count through their toString form.
					usedName.add(res.toString());
				}
			}

			// creation of unused name
			value = NameUtil.createUnusedName(value.toString(), usedName, 128);
		}
		return value;
	}

}
