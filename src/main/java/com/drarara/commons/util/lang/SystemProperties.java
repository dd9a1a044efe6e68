package com.drarara.commons.util.lang;

/**
 * Reads Java system properties.
 */
public final class SystemProperties {

	private SystemProperties() {
	}

	/**
	 * @return the property as a boolean ("true" in any case is true, any other value false), or
	 *         the default when the property is not set
	 */
	public static boolean booleanProp(String pKey, boolean pDefault) {
		String lValue = System.getProperty(pKey);
		return lValue == null ? pDefault : Boolean.parseBoolean(lValue.trim());
	}

	/**
	 * @return the property, or null when it is not set
	 */
	public static String stringProp(String pKey) {
		return System.getProperty(pKey);
	}
}
