package com.drarara.commons.sql.conversion;

import java.sql.Clob;
import java.sql.SQLException;

/**
 * Reads a CLOB column into a String. A String is bound as it is, since drivers accept a String for
 * a CLOB parameter; a driver that already returns a String for the column gets it back unchanged.
 */
public class Clob2StringConverter implements IDBConverter<Object, String> {

	@Override
	public Object convertToDB(String pValue) {
		return pValue;
	}

	@Override
	public String convertFromDB(Object pValue, Class<?> pJavaType) {
		if (pValue instanceof Clob) {
			Clob clob = (Clob) pValue;
			try {
				return clob.getSubString(1, (int) clob.length());
			} catch (SQLException e) {
				throw new IllegalStateException("Reading the CLOB failed", e);
			}
		}
		return (String) pValue;
	}
}
