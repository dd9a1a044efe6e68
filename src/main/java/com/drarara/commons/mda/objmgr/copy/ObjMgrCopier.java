package com.drarara.commons.mda.objmgr.copy;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.exception.ObjMgrObjectNotFoundException;
import com.drarara.commons.mda.objmgr.xml.MetaModelHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Helper for copying objects and their descendent.
 * 
 * <p>
 * The Objects are identified by their ID in the objmgr meta model. 
 * Process :
 * 
 * For each root object, create a copy, then recursively copy all children
 * objects in the appropriate order.
 * 
 * On considering each object to copy,, it copies all properties and verbatim
 * OWNERSHIP references in phase 1 of copy. Non OWNERSHIP references are to done
 * in second phase of the copy.
 * 
 * The destination does a translation of IDs within all the refernces in phase 1 and it record
 * pairs of objects to do the second phase.
 * 
 * Second phase does the same than the first one except for OWNERSHIP references which we won't 
 * need to care. The destination does a translation of IDs within the reference.
 * 
 * Note that parent-child relationship is processed at same times than others OWNERSHIP references. 
 * In fact, children are translated and references are done normally and the main purpose of that 
 * relation is to know the objects to copy. 
 * 
 * Property processor are set to compute instead of copying values. It is typically the case of the PosInParent
 * attribute and unique names in copies. See ObjMgrCopier.ValueCopyProcessor for that. 
 *
 */
public class ObjMgrCopier {

	// used to translate IDs
	private Map<IDValue, IDValue> idTranslatorMap = new HashMap<IDValue, IDValue>();

	// info for the 3rd phase. The reference you can't copy in the first phase
	// are let for the third.
	private List<Phase3Pair> phase3Pairs = new ArrayList<Phase3Pair>();

	/**
	 * used for properties to set with processor
	 */
	private Map<String, ValueCopyProcessor> valueProcessorMap = new HashMap<String, ObjMgrCopier.ValueCopyProcessor>();
	/**
	 * Keyed by bean property name like valueProcessorMap; a processor only runs for owner classes
	 * in this set.
	 */
	private Map<String, Set<Class<?>>> vpClassesMap = new HashMap<String, Set<Class<?>>>();

	private MetaModel metaModel;
	private MetaModelHelper metaModelHelper;

	private ObjMgr objectManager;

	/**
	 * Element to copy. The IDValue given is the id of the objects to copy.
	 * 
	 * 
	 */
	public static class CopyElement {
		private Class<?> objectClass;
		private IDValue idValue;

		public CopyElement(Class<?> pClass, IDValue pIDValue) {
			this.objectClass = pClass;
			this.idValue = pIDValue;
		}

		public Class<?> getObjectClass() {
			return objectClass;
		}

		public IDValue getIDValue() {
			return idValue;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((idValue == null) ? 0 : idValue.hashCode());
			result = prime * result + ((objectClass == null) ? 0 : objectClass.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			CopyElement other = (CopyElement) obj;
			if (idValue == null) {
				if (other.idValue != null)
					return false;
			} else if (!idValue.equals(other.idValue))
				return false;
			if (objectClass == null) {
				if (other.objectClass != null)
					return false;
			} else if (!objectClass.equals(other.objectClass))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "CopyElement [objectClass=" + objectClass + ", idValue=" + idValue + "]";
		}

	}

	/**
	 * Pair keeping info for phase 3. It's keeping associations between refs and
	 * the copied object
	 * 
	 * 
	 */
	protected class Phase3Pair {

		private Object mTargetObject;
		private IDValue originalIdValue;

		public Phase3Pair(Object mTargetObject, IDValue pOriginalIdValue) {
			this.mTargetObject = mTargetObject;
			this.originalIdValue = pOriginalIdValue;
		}

		/**
		 * Get the target object which is a copy of source object
		 * 
		 * @return the mTargetObject
		 */
		protected Object getTargetObject() {
			return mTargetObject;
		}

		/**
		 * Get the original ID from which we can deduce the source object.
		 * 
		 * @return the originalIdValue
		 */
		protected IDValue getOriginalIdValue() {
			return originalIdValue;
		}

		@Override
		public String toString() {
			return "Phase3Pair [mTargetObject=" + mTargetObject + ", originalIdValue=" + originalIdValue + "]";
		}

	}

	/**
	 * Value copy processor to set value to property instead of copying it.
	 * 
	 * Typically when copying a property that needs uniqueness among sibling,
	 * (like PosInParent, Unique names, ....) When the value provided is null,
	 * null should be kept.
	 * 
	 * 
	 */
	public interface ValueCopyProcessor {
		public Object copyValue(Object pSubject, PropDef propDef, Object value);
	}

	/**
	 * Construct the copier.
	 * 
	 * @param pMetaModel
	 *            model of objects.
	 * @param pObjMgr
	 *            object manager hosting the objects to process
	 */
	public ObjMgrCopier(MetaModel pMetaModel, ObjMgr pObjMgr) {
		metaModel = pMetaModel;
		metaModelHelper = new MetaModelHelper(pMetaModel);
		objectManager = pObjMgr;
	}

	/**
	 * Registering the same property name again replaces both the processor and its class set.
	 */
	public void addValueCopyProcessor(String propertyName, Set<Class<?>> classes, ValueCopyProcessor vp) {
		valueProcessorMap.put(propertyName, vp);
		vpClassesMap.put(propertyName, classes);
	}

	/**
	 * Tell if the parametered value should be processed.
	 * 
	 * @return the value unchanged if not, otherwise the processed value.
	 */
	private Object processValue(Object subject, PropDef pPropDef, Object value) {
		Set<Class<?>> classes = vpClassesMap.get(pPropDef.getBeanPropName());
		if (classes != null) {
			// The owner class must be in the set itself, since Set.contains uses equality, not
			// subclassing; otherwise the value is copied unchanged.
			if (classes.contains(pPropDef.getOwnerClass())) {
				return valueProcessorMap.get(pPropDef.getBeanPropName()).copyValue(subject, pPropDef, value);
			}
		}
		return value;

	}

	/**
	 * Copy the objects provided
	 * 
	 * @param elementsToCopy
	 *            Elements to copy identified by their object class and their
	 *            ID.
	 */
	public void copy(List<CopyElement> elementsToCopy) {
		List<Object> objectToCopyList = new ArrayList<Object>();
		for (CopyElement element : elementsToCopy) {
			Object object = objectManager.getObjectByID(element.getObjectClass(), element.getIDValue());
			// A root already in the map was listed twice or was collected as an owned child of an
			// earlier root; both are rejected.
			if (idTranslatorMap.containsKey(element.getIDValue())) {
				throw new IllegalStateException(
						"An object and one of its owned child cannot be duplicated at the same time");
			}
			// The new ID is only reserved here, so every ID in the copied set is known before any
			// target is created in phase 1.
			idTranslatorMap.put(element.getIDValue(),
					metaModel.buildSimpleIDValue(element.getObjectClass(), UUID.randomUUID()));
			objectToCopyList.add(object);
			// Children are appended after their owner, depth first, so an owner's copy is created
			// before the copies of its children.
			collectChildren(object, objectToCopyList);
		}
		// start phase 1
		for (Object element : objectToCopyList) {
			// phase 1 copy
			IDValue idValue = objectManager.getIDValue(element);
			// Classes without a to-parent definition pass null, so no phase 1 reference is set for
			// them.
			RefDef toParentRefdef = metaModel.getToParentRefDef(element.getClass());
			if (toParentRefdef != null) {
				copyProps(toParentRefdef, element, idValue);
			} else {
				copyProps(null, element, idValue);
			}
		}
		// Non-ownership references run only once every copy exists, so references between copied
		// objects can resolve to the new targets.
		copyRefs();

	}

	/**
	 * Copy the refs
	 * 
	 */
	private void copyRefs() {
		// start phase 2
		for (Phase3Pair pair : phase3Pairs) {
			final Class<? extends Object> clazz = pair.getTargetObject().getClass();
			// Fetches the source object: same class as the target, looked up by the original ID.
			Object object = objectManager.getObjectByID(pair.getTargetObject().getClass(), pair.getOriginalIdValue());
			for (RefDef refDef : metaModelHelper.getSortedNotOwnershipReferenced(clazz)) {
				IDValue origRefIDValue = objectManager.internalGetObjInst(object).getReferencedID(refDef);
				// An ID not in the map points outside the copied set, so the copy keeps
				// referencing the original object.
				IDValue idToUse = idTranslatorMap.get(origRefIDValue);
				if (idToUse == null) {
					idToUse = origRefIDValue;
				}
				Object targetReferencedObject;
				try {
					// Fails if neither the translated nor the original referenced object can be
					// found.
					targetReferencedObject = objectManager.getObjectByID(refDef.getToClass(), idToUse);
				} catch (ObjMgrObjectNotFoundException ex) {
					throw new RuntimeException("Referenced object not present in target in phase 3", ex);
				}
				objectManager.setReference(pair.getTargetObject(), refDef.getRefName(), targetReferencedObject);
			}
		}
	}

	/**
	 * copy properties of the object :
	 * 
	 * <p>
	 * <ul>
	 * <li>do translation of ids</li>
	 * <li>change ID value if needed</li>
	 * <li>put link to parent if child of another node</li>
	 * </ul>
	 * 
	 * @param pFromChildRef
	 *            the ref def link to parent node used for identification.
	 *            Parent is deduced when the object is created.
	 * @param objectToCopy
	 *            object to copy.
	 * @param objectId
	 *            ID of the object before copy.
	 */
	private void copyProps(RefDef pFromChildRef, Object objectToCopy, IDValue objectId) {
		ObjInst sourceObjInst = objectManager.internalGetObjInst(objectToCopy);
		//
		// process phase 1 reference which are always ownership, verbatim id for
		// ref to parent if any
		//
		HashMap<RefDef, IDValue> phase1ReferenceMap = new HashMap<RefDef, IDValue>();
		// add 'to parent' reference in case we haven't identified a root or
		// copy an orphan child
		IDValue referencedIdValue = pFromChildRef == null ? null : sourceObjInst.getReferencedID(pFromChildRef);
		// A parent that is also being copied is swapped for its copy; a root's parent is not in
		// the map, so the root's copy stays under the same original parent.
		IDValue idToUse = idTranslatorMap.get(referencedIdValue);
		if (idToUse == null) {
			idToUse = referencedIdValue;
		}
		if (pFromChildRef != null) {
			phase1ReferenceMap.put(pFromChildRef, idToUse);
		}
		Map<PropDef, Object> srcPropVals = new HashMap<PropDef, Object>();
		for (Map.Entry<PropDef, Object> entry : sourceObjInst.getPropVals().entrySet()) {
			// Processors receive the source object, so their sibling lookups go through the
			// source's parent, before the target exists.
			srcPropVals.put(entry.getKey(), processValue(objectToCopy, entry.getKey(), entry.getValue()));
		}

		// The new ID's properties overwrite any copied or processed value for the same PropDef, so
		// a processor cannot change ID fields.
		idToUse = idTranslatorMap.get(objectId);
		if (idToUse == null) {
			idToUse = objectId;
		}
		//
		// put ID instead of recopied values (typically unique name or posinParent which
		// might be recomputed))
		for (Map.Entry<PropDef, Object> idPropDef : idToUse.getIdPropValues().entrySet()) {
			srcPropVals.put(idPropDef.getKey(), idPropDef.getValue());
		}

		ObjInst targetObjInst = new ObjInst(metaModel, sourceObjInst.getObjectClass(), srcPropVals,
				phase1ReferenceMap);

		Object targetNewChild = objectManager.internalCreateObjectFromObjInst(targetObjInst);
		// Stored with the source ID so copyRefs can read the source's non-ownership references
		// later.
		phase3Pairs.add(new Phase3Pair(targetNewChild, objectId));
	}

	/**
	 * Collect children of the provided object recusively.
	 * 
	 * <p>
	 * 
	 * Children are appended to the list and registered for ID translation.
	 * 
	 * @param element
	 *            and object to collect
	 * @param objectToCopyList
	 *            list of object to be duplicated
	 */
	private void collectChildren(Object element, List<Object> objectToCopyList) {
		// process OWNERSHIP referenced objects, regardless of
		// if the ref comes from the root of this graph copy
		Iterable<RefDef> refList = metaModelHelper.getSortedFromChildrenRefDefs(element.getClass());
		for (RefDef fromChildRef : refList) {
			if (fromChildRef.getType() == RefDef.RefType.OWNERSHIP_REF) {
				// Every owned child gets a fresh ID before its own children are visited. Meeting a
				// child that is already mapped means it was also listed as a root, and that is
				// rejected.
				Collection<?> children = objectManager.getReferencingObjects(fromChildRef.getRefName(), element);
				for (Object child : children) {
					IDValue idValue = objectManager.getIDValue(child);
					if (!idTranslatorMap.containsKey(idValue)) {
						objectToCopyList.add(child);
						idTranslatorMap.put(idValue,
								metaModel.buildSimpleIDValue(child.getClass(), UUID.randomUUID()));
						collectChildren(child, objectToCopyList);
					} else {
						throw new IllegalStateException(
								"An object and one of its owned child cannot be duplicated at the same time");
					}
				}
			}
		}

	}

}
