package com.drarara.commons.sql.conversion;

/**
 * Stores a Boolean in a character column as "Y" (true) or "N" (false).
 */
public class Varchar2BooleanConverter implements IDBConverter<String, Boolean> {

	private static final String TRUE_VALUE = "Y";
	private static final String FALSE_VALUE = "N";

	@Override
	public String convertToDB(Boolean pValue) {
		if (pValue == null) {
			return null;
		}
		return pValue.booleanValue() ? TRUE_VALUE : FALSE_VALUE;
	}

	/**
	 * Throws IllegalArgumentException for any text other than "Y" and "N".
	 */
	@Override
	public Boolean convertFromDB(String pValue, Class<?> pJavaType) {
		if (pValue == null) {
			return null;
		}
		if (TRUE_VALUE.equals(pValue)) {
			return Boolean.TRUE;
		}
		if (FALSE_VALUE.equals(pValue)) {
			return Boolean.FALSE;
		}
		throw new IllegalArgumentException("Not a boolean value: " + pValue);
	}
}
