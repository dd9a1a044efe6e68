package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.metadata.PropDef;

import java.util.Map;
import java.util.Objects;

/**
 * Stores the values of the Key Values of an Object.
 * This instance is NOT modifiable !
 *
 */
public class IDValue {

	private Map<PropDef, Object> mIdPropValues;

	public IDValue(final Map<PropDef, Object> pIdPropValues) {
		this.mIdPropValues = pIdPropValues;
	}

	/**
	 * Returns the ID values.
	 */
	public Map<PropDef, Object> getIdPropValues() {
		return this.mIdPropValues;
	}
	
	/**
	 * Returns true if at least one of the ID property is null.
	 */
	public boolean isNull() {
		// An empty map has no null value, so it returns false.
		for (PropDef propDef : mIdPropValues.keySet()) {
			Object val = mIdPropValues.get(propDef);
			if (val == null) {
				return true;
			} 
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Depends only on the map's own hash. IDValues with equal entry sets therefore hash alike,
		// as equals requires.
		result = prime * result + ((this.mIdPropValues == null) ? 0 : this.mIdPropValues.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object pObj) {
		if (!(pObj instanceof IDValue)) {
			return false;
		}
		IDValue idValue = (IDValue) pObj;

		// The entry sets must match exactly, including keys mapped to null. An ID built from an
		// ObjInst holds every ID PropDef, even the unset ones.
		if (!mIdPropValues.entrySet().equals(idValue.mIdPropValues.entrySet())) {
			return false;
		} else {
			for (PropDef propDef : mIdPropValues.keySet()) {

				Object val = mIdPropValues.get(propDef);
				Object otherVal = idValue.mIdPropValues.get(propDef);

				if (!Objects.equals(val, otherVal)) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return this.mIdPropValues.toString();
	}

}
