package com.drarara.commons.mda.persistence.metadata;

import com.drarara.commons.mda.metadata.RefDef;

import java.util.List;

/**
 * Mapping of a class descriptor. This class collects the property mappings
 * of an associated {@link RefDef}.
 */
public class RefDefMapping {
	/** Related reference definition */
	private RefDef mRefDef;

	/** Mapping property definitions */
	private List<PropDefMapping> mPropDefMappings;

	/** Parent model mapping */
	private ModelMapper mModelMapper;

	/**
	 * The list is kept as given, not copied.
	 */
	RefDefMapping(ModelMapper pModelMapper, RefDef pRefDef,
			List<PropDefMapping> pPropDefMappings) {
		mModelMapper = pModelMapper;
		mRefDef = pRefDef;
		mPropDefMappings = pPropDefMappings;
	}

	public ModelMapper getModelMapper() {
		return mModelMapper;
	}

	public RefDef getRefDef() {
		return mRefDef;
	}

	/**
	 * Returns the stored list itself, so changes made through it change this mapping.
	 */
	public List<PropDefMapping> getPropDefMappings() {
		return mPropDefMappings;
	}
}
