package com.drarara.commons.mda.objmgr.xml;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Generates the XSD for a metamodel.
 *
 */
public class XSDGenerator {

	private MetaModel mMetaModel;

	public XSDGenerator(MetaModel pMetaModel) {
		mMetaModel = pMetaModel;
	}

	public void generateXSD() {

	}

	/**
	 * Roots are the concrete, non-enum managed classes that have no ownership reference. Abstract
	 * classes and enums are never roots, even without an owner.
	 */
	public Set<Class<?>> getOwnershipRoots() {
		Set<Class<?>> rootClasses = new HashSet<Class<?>>();

		Set<Class<?>> classes = mMetaModel.getManagedClasses();
		for (Class<?> clazz : classes) {
			if (clazz.isEnum() || Modifier.isAbstract(clazz.getModifiers())) {
				continue;
			}
			Collection<RefDef> referencedClasses = mMetaModel
					.getReferencedClasses(clazz);
			RefDef refDef = getToParentRefDef(referencedClasses);
			if (refDef == null) {
				rootClasses.add(clazz);
			} else {
				System.out.println(clazz + " " + refDef);
			}
		}
		return rootClasses;
	}

	/**
	 * Returns the first OWNERSHIP_PROP or OWNERSHIP_REF reference found. Returns null for an empty
	 * collection or when none is an ownership reference.
	 */
	private RefDef getToParentRefDef(Collection<RefDef> pValues) {
		Iterator<RefDef> iterator = pValues.iterator();
		while (iterator.hasNext()) {
			RefDef refDef = iterator.next();
			if (refDef.getType() == RefDef.RefType.OWNERSHIP_PROP
					|| refDef.getType() == RefDef.RefType.OWNERSHIP_REF) {
				return refDef;
			}
		}
		return null;
	}

}
