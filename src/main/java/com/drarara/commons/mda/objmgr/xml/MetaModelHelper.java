package com.drarara.commons.mda.objmgr.xml;

import com.drarara.commons.mda.metadata.IDDef;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is mainly a utility to ease the access to bean oriented data from our MetaModel.Its main uses are to
 * <ul>
 * <li>Find the {@link RefDef} or {@link PropDef} corresponding to a bean property name</li>
 * <li>Use natural order both for properties and refererences.</li>
 * </ul>
 *
 */
public class MetaModelHelper {


	/**
	 * This compares {@link RefDef}s by bean property name.
	 *
	 */
	public static class OwnedRefDefComp implements  Comparator<RefDef> {

		@Override
		public int compare(RefDef pO1, RefDef pO2) {
			return pO1.getBeanFromRefName().compareTo(pO2.getBeanFromRefName());
		}

	}

	/**
	 * This compares PropDef by bean property name.
	 *
	 */
	public static class PropDefComp implements Comparator<PropDef> {

		@Override
		public int compare(PropDef pO1, PropDef pO2) {
			return pO1.getBeanPropName().compareTo(pO2.getBeanPropName());
		}

	}

	/**
	 * This compares incoming {@link RefDef} by bean property name.
	 *
	 */
	public static class ReferencedRefDefComp implements Comparator<RefDef> {

		@Override
		public int compare(RefDef pO1, RefDef pO2) {
			return pO1.getBeanToRefName().compareTo(pO2.getBeanToRefName());
		}

	}

	/**
	 * The metamodel
	 */
	private MetaModel mMetaModel;

	/**
	 * Constructor
	 * @param pMetaModel the metamodel
	 */
	public MetaModelHelper(MetaModel pMetaModel) {
		mMetaModel = pMetaModel;
	}

	/**
	 * This returns either a {@link PropDef} or {@link RefDef}.
	 * The object will be a PropDef, RefDef for a "to bean reference" or RefDef for a "from bean reference" depending
	 * on whether the object has a property with the name, a reference whose incoming(other side) bean property name is the specified one. or a reference
	 * having the outgoing bean property name.
	 * @param pClazz The class
	 * @param pBeanPropName The bean property name.
	 * @return A PropDef, RefDef for a referenced object or RefDef for a parent object..
	 */
	public Object getMetaObject(Class<?> pClazz, String pBeanPropName) {
		// The order of the checks sets precedence. A property wins over a reference with the same
		// bean name, and a getBeanToRefName match wins over an ownership getBeanFromRefName match.
		// Returns null when nothing matches.
		PropDef propDef = getPropDef(pClazz, pBeanPropName);
		if (propDef != null) return propDef;
		RefDef referenceRefDef = getReferenceRefDef(pClazz, pBeanPropName);
		if (referenceRefDef != null) return referenceRefDef;
		RefDef childrenRefDef = getChildrenRefDef(pClazz, pBeanPropName);
		if (childrenRefDef != null) return childrenRefDef;
		return null;
	}

	/**
	 * Gets children RefDef
	 * @param pClazz The class
	 * @param pBeanPropName The bean property name (from the parent object side)
	 * @return the ownership RefDef or null.
	 */
	public RefDef getChildrenRefDef(Class<?> pClazz, String pBeanPropName) {
		// Only ownership references are considered, so other references never resolve through this
		// method.
		Set<RefDef> refDefs = mMetaModel.getReferencingClasses(pClazz);
		for (RefDef refDef : refDefs) {
			if (refDef.getType() == RefDef.RefType.OWNERSHIP_PROP || refDef.getType() == RefDef.RefType.OWNERSHIP_REF) {
				if (refDef.getBeanFromRefName().equals(pBeanPropName)) {
					return refDef;
				}
			}
		}
		return null;
	}

	/**
	 * Gets a referenced RefDef..
	 * @param pClazz The class.
	 * @param pBeanPropName The bean property name (from the referenced object side)
	 * @return the referenced RefDef or null.
	 */
	public RefDef getReferenceRefDef(Class<?> pClazz, String pBeanPropName) {
		Set<RefDef> refDefs = mMetaModel.getReferencedClasses(pClazz);
		// Unlike getChildrenRefDef, this lookup accepts any reference type whose to-side bean name
		// matches.
		for (RefDef refDef : refDefs) {
			if (refDef.getBeanToRefName().equals(pBeanPropName)) {
				return refDef;
			}
		}
		return null;
	}

	/**
	 * Gets a property definition
	 * @param pClazz The class.
	 * @param pBeanPropName The bean property name.
	 * @return The propdef or null.
	 */
	public PropDef getPropDef(Class<?> pClazz, String pBeanPropName) {
		Collection<PropDef> propDefs = mMetaModel.getPropDefs(pClazz);
		for (PropDef propDef : propDefs) {
			if (propDef.getBeanPropName().equals(pBeanPropName)) {
				return propDef;
			}
		}
		return null;
	}

	/**
	 * Builds the object id from some propDef map.
	 * @param pCurrentObjClass The object class.
	 * @param pPropVals The property values, which must contain every ID property.
	 * @return the object id.
	 */
	public IDValue buildIDValueFromPropDefMap(Class<?> pCurrentObjClass, Map<PropDef, Object> pPropVals) {
		IDDef idDef = mMetaModel.getIDDef(pCurrentObjClass);
		
		Map<PropDef, Object> idValueProps = new HashMap<>();
		// Values are copied as stored, null included. Only a missing key fails.
		for (PropDef def : idDef.getPropDefs()) {
			if (pPropVals.containsKey(def)) {
				idValueProps.put(def, pPropVals.get(def));
			} else {
				throw new RuntimeException("Missing value in propvals");
			}
		}
		return new IDValue(idValueProps);
	}

	/**
	 * Returns the property definitions of a class sorted by bean property name.
	 */
	public List<PropDef> getSortedPropDefs(Class<?> pObjClass) {
		// The list is copied before sorting, so the metamodel's collection keeps its own order.
		List<PropDef> props = new ArrayList<>(mMetaModel.getPropDefs(pObjClass));
		Collections.sort(props,new PropDefComp());
		return props;
	}

	/**
	 * Returns the references from a parent class to its children.
	 */
	public List<RefDef> getSortedFromChildrenRefDefs(Class<? extends Object> pParentClazz) {
		// Nothing is sorted here; the order is the one getToChildrenRefDefs returns.
		return mMetaModel.getToChildrenRefDefs(pParentClazz);
	}

	/**
	 * Returns the non-ownership referenced RefDefs of a class sorted by bean property name.
	 */
	public List<RefDef> getSortedNotOwnershipReferenced(Class<? extends Object> pClazz) {

		List<RefDef> refDefs = new ArrayList<RefDef>();
		Set<RefDef> refs = mMetaModel.getReferencedClasses(pClazz);
		// A null set from the metamodel yields an empty list.
		if (refs != null) {
			for (RefDef refDef : refs) {
				if (refDef.getType() ==  RefDef.RefType.OWNERSHIP_PROP || refDef.getType() ==  RefDef.RefType.OWNERSHIP_REF)  {
					// We ignore this type.
				} else {
					refDefs.add(refDef); 
				}
			}
			Collections.sort(refDefs,new ReferencedRefDefComp());
			return refDefs;
		}
		return refDefs;
	}
	/**
	 * Builds an object instance from a property name map.
	 * No checks are performed whatsoever.
	 * @param pClass The object class.
	 * @param pPropNameValues  A property name => value map.
	 * @return an object instance.
	 */
	public ObjInst buildObjInst(Class<?> pClass, Map<String, Object> pPropNameValues) {
		
		Map<PropDef,Object> propDefMap = new HashMap<>();
		for (Map.Entry<String, Object> entry : pPropNameValues.entrySet()) {
			// Names go to getPropDef without any check.
			PropDef propDef = mMetaModel.getPropDef(pClass, entry.getKey());
			propDefMap.put(propDef, entry.getValue());
		}
		
		// The reference map starts empty, and this method never sets any reference.
		Map<RefDef,IDValue> refMap = new HashMap<>();
		
		ObjInst objInst = new ObjInst(mMetaModel,pClass,propDefMap,refMap);
		
		return objInst;
	}

}
