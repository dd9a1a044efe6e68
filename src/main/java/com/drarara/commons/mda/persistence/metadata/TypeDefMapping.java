package com.drarara.commons.mda.persistence.metadata;

import com.drarara.commons.mda.metadata.TypeDef;
import com.drarara.commons.sql.conversion.IDBConverter;

/**
 * Descriptor for a type mapping.
 * 
 * This object contains a {@link TypeDef} and the mapping with its
 * representation in the repository. If the data type read in the repository
 * differs from the data type as it appears in the JAVA property, a
 * {@link IDBConverter Converter} is used to do the conversion.
 */
public class TypeDefMapping {
	/** Related type definition */
	private TypeDef mTypeDef;

	/**
	 * Converter used to convert the property value to its SQL representation.
	 */
	private IDBConverter mConverter = null;

	/**
	 * A null converter means the SQL and Java representations match and values pass through
	 * unchanged.
	 */
	TypeDefMapping(TypeDef pTypeDef, IDBConverter pConverter) {
		mTypeDef = pTypeDef;
		mConverter = pConverter;
	}

	public TypeDef getTypeDef() {
		return mTypeDef;
	}

	/**
	 * Return the converter used to convert the property to its SQL
	 * representation, if it's different from the JAVA representation.
	 * 
	 * @return a converter or null if no converter must be used.
	 */
	public IDBConverter getConverter() {
		return mConverter;
	}

	/**
	 * Returns true if a conversion between the SQL and the JAVA representation
	 * of the property must be done.
	 * 
	 * @return true if a conversion is required.
	 */
	public boolean isConversionRequired() {
		// The only test is whether a converter is set. Callers may rely on getConverter being
		// non-null whenever this returns true.
		if (mConverter != null) {
			return true;
		}
		return false;
	}
}
