package com.drarara.commons.sql.conversion;

/**
 * Converts a value between the form a database column holds (A) and the form of the Java property
 * (B). Both directions pass null through.
 *
 * @param <A> the database type
 * @param <B> the Java type
 */
public interface IDBConverter<A, B> {

	/**
	 * Converter that hands every value through unchanged, in both directions.
	 */
	public static final IDBConverter<Object, Object> NO_OP_CONVERTER = new IDBConverter<Object, Object>() {

		@Override
		public Object convertToDB(Object pValue) {
			return pValue;
		}

		@Override
		public Object convertFromDB(Object pValue, Class<?> pJavaType) {
			return pValue;
		}
	};

	/**
	 * Converts a Java value to the value bound to the database.
	 */
	public A convertToDB(B pValue);

	/**
	 * Converts a value read from the database to the Java value of type pJavaType.
	 */
	public B convertFromDB(A pValue, Class<?> pJavaType);
}
