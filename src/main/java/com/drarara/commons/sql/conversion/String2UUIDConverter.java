package com.drarara.commons.sql.conversion;

import java.util.UUID;

/**
 * Stores a UUID in a character column, in its standard 36-character form.
 */
public class String2UUIDConverter implements IDBConverter<String, UUID> {

	@Override
	public String convertToDB(UUID pValue) {
		return pValue == null ? null : pValue.toString();
	}

	@Override
	public UUID convertFromDB(String pValue, Class<?> pJavaType) {
		return pValue == null ? null : UUID.fromString(pValue);
	}
}
