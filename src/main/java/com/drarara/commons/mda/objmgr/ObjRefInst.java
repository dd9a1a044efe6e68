package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.exception.MDClassNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDReferenceNotFoundException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Object Instance of which referencing property values are handled in a ObjInst instance.
 */
class ObjRefInst {

	/** The Meta-Model definition */
	private MetaModel mMetaModel;

	/** The type of instance */
	private Class<?> mClass;

	/** RefDef -> Referencing propety values of this. */
	private Map<RefDef, Set<Object>> mReferencingRefVals = new HashMap<RefDef, Set<Object>>();

	/** RefDef -> Referencing property loaded state */
	private Map<RefDef, Boolean> mReferencingRefLoadStates = new HashMap<RefDef, Boolean>();

	/**
	 * Constructor
	 * 
	 * @param pMetaModel
	 *          The Meta-Model definition
	 * @param pClass
	 *          The type of the stored object.
	 */
	ObjRefInst(MetaModel pMetaModel, Class<?> pClass) {
		// The class must be managed by the meta-model; otherwise MDClassNotFoundException is
		// thrown before any map is filled.
		super();

		mMetaModel = pMetaModel;
		mClass = pClass;

		// We make sure that the class is indeed managed
		if (!mMetaModel.getManagedClasses().contains(mClass)) {
			throw new MDClassNotFoundException(mClass.getName());
		}

		// For each referencing property, register a state and an empty vals set.
		for (RefDef referencingRefDef : mMetaModel.getReferencingClasses(mClass)) {
			// Both maps get an entry for every referencing RefDef here, so later get() calls on a
			// RefDef known at construction never return null.
			mReferencingRefVals.put(referencingRefDef, new HashSet<Object>());
			// Every referencing property starts unloaded.
			mReferencingRefLoadStates.put(referencingRefDef, false);
		}
	}

	/**
	 * @param pRefName
	 *          The name of a referencing property of the object.
	 * @param pFromObject
	 *          The referencing object.
	 */
	void addReferencingVal(String pRefName, Object pFromObject) {
		// An unknown property name raises MDReferenceNotFoundException instead of being ignored;
		// every accessor below does the same.
		RefDef refdef = mMetaModel.getReferencingRefDef(mClass, pRefName);
		if (refdef == null) {
			throw new MDReferenceNotFoundException(pRefName);
		}
		// Values are a Set, so adding the same referencing object twice keeps one entry.
		mReferencingRefVals.get(refdef).add(pFromObject);
	}

	/**
	 * @param pRefName
	 *          The name of a referencing property of the object.
	 * @return The objects that reference this instance.
	 */
	Set<?> getReferencingVals(String pRefName) {
		RefDef refdef = mMetaModel.getReferencingRefDef(mClass, pRefName);
		if (refdef == null) {
			throw new MDReferenceNotFoundException(pRefName);
		}
		// Returns the live set, not a copy; changes made by the caller change this instance.
		return mReferencingRefVals.get(refdef);
	}

	/**
	 * @param pRefName
	 *          The referencing property of the object.
	 * @param pFromObject
	 *          The referencing object to remove.
	 */
	boolean removeReferencingVal(String pRefName, Object pFromObject) {
		RefDef refdef = mMetaModel.getReferencingRefDef(mClass, pRefName);
		if (refdef == null) {
			throw new MDReferenceNotFoundException(pRefName);
		}
		// Returns false when the object was not registered for this property.
		return mReferencingRefVals.get(refdef).remove(pFromObject);
	}

	/**
	 * @param pRefName
	 *          The name of a referencing property of the object.
	 * @return true if this reference is already loaded.
	 */
	boolean isReferencingLoaded(String pRefName) {
		RefDef refdef = mMetaModel.getReferencingRefDef(mClass, pRefName);
		if (refdef == null) {
			throw new MDReferenceNotFoundException(pRefName);
		}
		// Unboxed here, so the stored state must not be null; a null passed to
		// setReferencingLoaded makes this throw NullPointerException.
		return mReferencingRefLoadStates.get(refdef);
	}

	/**
	 * Registers the fact that this referencing property is loaded (or unloaded)
	 * 
	 * @param pRefName
	 *          The name of a referencing property of the object.
	 */
	void setReferencingLoaded(String pRefName, Boolean pReferencingLoaded) {
		RefDef refdef = mMetaModel.getReferencingRefDef(mClass, pRefName);
		if (refdef == null) {
			throw new MDReferenceNotFoundException(pRefName);
		}
		// Only the state changes; the registered values are kept.
		mReferencingRefLoadStates.put(refdef, pReferencingLoaded);
	}

	/**
	 * {@inheritDoc} <br>
	 * For debug purpose.
	 *
	 */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("\tReferencingLoadStates: " + mReferencingRefLoadStates + "\n");
		s.append("Referencing Vals: " + mReferencingRefVals);
		return s.toString();
	}

}
