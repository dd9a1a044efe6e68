package com.drarara.commons.util.lang;

/**
 * Object helpers.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * @return true if both are null, or both are equal (arrays compared by content)
	 */
	public static boolean nullSafeEquals(Object pObject1, Object pObject2) {
		return org.springframework.util.ObjectUtils.nullSafeEquals(pObject1, pObject2);
	}
}
