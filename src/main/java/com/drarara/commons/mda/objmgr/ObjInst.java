package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.metadata.IDDef;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.exception.MDClassNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDPropertyNotFoundException;
import com.drarara.commons.mda.metadata.exception.MDReferenceNotFoundException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Instance of a managed object.
 * Contains only the {@link PropDef}s and {@link RefDef}s for that object
 * Modifying the map inside this class is considered as ILLEGAL !
 * 
 */
public class ObjInst {

	/**
	 * The property values, keyed by {@link PropDef}.
	 */
	private Map<PropDef, Object> mPropVals = new HashMap<PropDef, Object>();

	/**
	 * Map used to store the IDs of the objects this object is pointing
	 * to, keyed by {@link RefDef}.
	 */
	private Map<RefDef, IDValue> mReferencedRefIDs = new HashMap<RefDef, IDValue>();

	/**
	 * Reference to the MetaModel.
	 */
	private MetaModel mMetaModel;

	/**
	 * The class of the object.
	 * It defines which props and ref this instance accepts */
	private Class<?> mClass;
	
	/**
	 * Constructor which takes the java class of the instance
	 * Can be used to create some kind of "null instance", that still has 
	 * an "object class", a right "mMetaModel", but no property / reference values at all.
	 * @param pMetaModel the metamodel reference
	 * @param pClass the class of the instance. Never null.
	 * @throws MDClassNotFoundException if the class is not managed by the {@link MetaModel}
	 */
	ObjInst(MetaModel pMetaModel, Class<?> pClass) {
		// Fails fast on a class the MetaModel does not manage, so every ObjInst has a class known
		// to the MetaModel.
		this.mMetaModel = pMetaModel;
		this.mClass = pClass;
		// Preemptive fail-fast if you user tries to create a pojo 
		// that is NOT in the right class.
		if (!mMetaModel.getManagedClasses().contains(mClass)) {
			throw new MDClassNotFoundException(mClass.getName());
		}
	}
	

	/**
	 * Constructor that builds a "filled" {@link ObjInst} to be returned by the provider.
	 * @param pClass not null
	 * @param pPropVals may be null
	 * @param pReferencedRefIDs may be null
	 * @param pMetaModel the metamodel.
	 */
	public ObjInst(MetaModel pMetaModel, Class<?> pClass, Map<PropDef, Object> pPropVals, Map<RefDef, IDValue> pReferencedRefIDs) {
		this(pMetaModel, pClass);
		// Entries are copied into the instance's own maps, so later changes to the caller's maps
		// do not show here. They are not checked against the MetaModel the way setPropVal and
		// setReferencedID check them.
		if (pPropVals != null) {
			for(Map.Entry<PropDef, Object> entry: pPropVals.entrySet()) {
				mPropVals.put(entry.getKey(), entry.getValue());
			}
		}
		if (pReferencedRefIDs != null) {
			for(Map.Entry<RefDef, IDValue> entry: pReferencedRefIDs.entrySet()) {
				mReferencedRefIDs.put(entry.getKey(), entry.getValue());
			}			
		}
	}

	/**
	 * Returns the ID of the object
	 */
	public IDValue getIDValue() {
		// Builds a new IDValue on every call. An unset ID property goes in as null, which makes
		// isNull() return true.
		Map<PropDef, Object> retval = new HashMap<PropDef, Object>();

		IDDef idDef = mMetaModel.getIDDef(mClass);
		for (PropDef propdef : idDef.getPropDefs()) {
			// Goes through getPropVal(PropDef), so an ID PropDef that the class does not accept
			// throws MDPropertyNotFoundException.
			retval.put(propdef, getPropVal(propdef));
		}
		return new IDValue(retval);
	}

	/**
	 * Sets a property on a ObjInst.
	 * @param pPropDef property to set
	 * @param pPropVal the new property value
	 * @throw MDPropertyNotFoundException if the property is not accepted by the ObjInst
	 */
	void setPropVal(PropDef pPropDef, Object pPropVal) {
		// Rejects a PropDef the MetaModel does not accept for this class. A value of null is
		// stored as a key mapped to null.
		if (!mMetaModel.acceptsPropDef(mClass, pPropDef)) {
			throw new MDPropertyNotFoundException(pPropDef.getName(), mClass.getName());
		}
		mPropVals.put(pPropDef, pPropVal);
	}

	/**
	 * Always return a value for this property, or null if no value is set.
	 * @param pPropName the name of the property
	 * @return the property value or null
	 */
	public Object getPropVal(String pPropName) {
		// Name lookup goes through the MetaModel first. A known property with no value returns
		// null.
		PropDef propdef = mMetaModel.getPropDef(mClass, pPropName);
		return mPropVals.get(propdef);
	}
	

	/**
	 * Always return a value for this property, or null if no value is set.
	 * @param pPropDef the prop to retrieve the value for . Wil be validated against the metamodel
	 * @return the property value or null
	 * @throw MDPropertyNotFoundException if the pProp is not stored in this instance
	 */
	public Object getPropVal(PropDef pPropDef) {
		validatePropDef(pPropDef);
		return mPropVals.get(pPropDef);
	}

	/**
	 * Checks if the specified PropDef is correctly declared ...
	 * @throw MDPropertyNotFoundException if the property is not accepted by the ObjInst
	 */
	private void validatePropDef(PropDef pPropDef) {
		if (!mMetaModel.acceptsPropDef(mClass, pPropDef)) {
			throw new MDPropertyNotFoundException(pPropDef.getName(), mClass.getName());
		}
	}

	/**
	 * Always return a value for this reference, or null if no value is set.
	 */
	public IDValue getReferencedID(String pRefName) {
		// Resolves the name with getReferencedRefDef for this class. A known reference that is not
		// set returns null.
		RefDef refdef = mMetaModel.getReferencedRefDef(mClass, pRefName);
		return mReferencedRefIDs.get(refdef);
	}

	/**
	 * Always return a value for this reference, or null if no value is set.
	 * @param pRefDef must be validated against the {@link MetaModel}.
	 * @throw MDReferenceNotFoundException if the pRef is not stored in this instance
	 */
	public IDValue getReferencedID(RefDef pRefDef) {
		validateRefDef(pRefDef);
		return mReferencedRefIDs.get(pRefDef);
	}

	/**
	 * Validates the RefDef
	 * @param pRefDef not null
	 */
	private void validateRefDef(RefDef pRefDef) {
		if (!mMetaModel.acceptsReferencedRefDef(mClass, pRefDef)) {
			throw new MDReferenceNotFoundException(pRefDef.getRefName());
		}
	}

	/**
	 * Sets the {@link IDValue} of the object referenced through the given {@link RefDef}.
	 * @throws MDReferenceNotFoundException if pRefDef is not found in the {@link MetaModel} for this object's class
	 */
	void setReferencedID(RefDef pRefDef, IDValue pToIDValue) {
		// Setting null keeps the RefDef key mapped to null rather than removing it.
		if (!mMetaModel.acceptsReferencedRefDef(mClass, pRefDef)) {
			throw new MDReferenceNotFoundException(pRefDef.getRefName());
		}
		mReferencedRefIDs.put(pRefDef, pToIDValue);
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("[");
		s.append("ClassName: ").append(mClass.getSimpleName());
		s.append(" PropVals: ").append(mPropVals);
		s.append(" Referenced IDs: ").append(mReferencedRefIDs);
		s.append("]");
		return s.toString();
	}

	/**
	 * Returns the "java" class for this {@link ObjInst}. 
	 */
	public Class<?> getObjectClass() {
		return mClass;
	}
	
	/**
	 * Returns ALL the properties, INCLUDING the ID properties (if any).
	 * @return a non-null unmodifiable map of [{@link PropDef}, Object].
	 */
	public Map<PropDef, Object> getPropVals() {
		// A read-only view, not a copy, so later setPropVal calls show through it.
		return Collections.unmodifiableMap(mPropVals);
	}
}
