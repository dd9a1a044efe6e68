package com.drarara.commons.mda.persistence.metadata;

import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.TypeDef;
import com.drarara.commons.sql.conversion.IDBConverter;

/**
 * Descriptor of a {@link PropDef} vs. its mapping in the repository.
 */
public class PropDefMapping {
	/** Property definition */
	private PropDef mPropDef;

	/** SQL Repo column name */
	private String mRepoColumnName;

	/** Parent model mapping */
	private ModelMapper mModelMapper;

	/** Flags for select/insert/update request */
	private boolean mSelectable, mInsertable, mUpdatable;

	public boolean isSelectable() {
		return mSelectable;
	}

	public boolean isInsertable() {
		return mInsertable;
	}

	public boolean isUpdatable() {
		return mUpdatable;
	}

	public PropDef getPropDef() {
		return mPropDef;
	}

	public String getRepoColumnName() {
		return mRepoColumnName;
	}

	/**
	 * Package-private, so only code in this package builds mappings. The three flags are fixed
	 * here and no getter can change them later.
	 */
	PropDefMapping(ModelMapper pModelMapper, PropDef pPropDef,
			String pRepoColumnName, boolean pSelectable, boolean pInsertable,
			boolean pUpdatable) {
		mPropDef = pPropDef;
		mRepoColumnName = pRepoColumnName;
		mModelMapper = pModelMapper;
		mSelectable = pSelectable;
		mInsertable = pInsertable;
		mUpdatable = pUpdatable;
	}

	/**
	 * Return the converter used to convert the property to its SQL
	 * representation, if it's different from the JAVA representation.
	 * 
	 * @return a converter or null if no converter must be used.
	 */
	public IDBConverter getConverter() {
		// Looked up through the parent mapper on every call, keyed by the property's type.
		// Properties of the same type always share one converter.
		TypeDef tdef = mPropDef.getPropType();
		return mModelMapper.getTypeDefMapping(tdef).getConverter();
	}

	/**
	 * Returns true if a conversion between the SQL and the JAVA representation
	 * of the property must be done.
	 * 
	 * @return true if a conversion is required.
	 */
	public boolean isConversionRequired() {
		// Uses the same lookup as getConverter, so a true result here means getConverter returns
		// non-null.
		TypeDef tdef = mPropDef.getPropType();
		return mModelMapper.getTypeDefMapping(tdef).isConversionRequired();
	}
}
