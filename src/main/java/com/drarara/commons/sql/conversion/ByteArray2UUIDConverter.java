package com.drarara.commons.sql.conversion;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Stores a UUID in a 16-byte binary column: the most significant long first, both big-endian.
 */
public class ByteArray2UUIDConverter implements IDBConverter<byte[], UUID> {

	@Override
	public byte[] convertToDB(UUID pValue) {
		if (pValue == null) {
			return null;
		}
		return ByteBuffer.allocate(16).putLong(pValue.getMostSignificantBits()).putLong(pValue.getLeastSignificantBits()).array();
	}

	/**
	 * Throws IllegalArgumentException when the value does not hold exactly 16 bytes.
	 */
	@Override
	public UUID convertFromDB(byte[] pValue, Class<?> pJavaType) {
		if (pValue == null) {
			return null;
		}
		if (pValue.length != 16) {
			throw new IllegalArgumentException("A UUID needs 16 bytes, got " + pValue.length);
		}
		ByteBuffer buffer = ByteBuffer.wrap(pValue);
		return new UUID(buffer.getLong(), buffer.getLong());
	}
}
