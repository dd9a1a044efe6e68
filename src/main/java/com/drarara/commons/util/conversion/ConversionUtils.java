package com.drarara.commons.util.conversion;

import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

/**
 * Conversions from text.
 */
public final class ConversionUtils {

	private ConversionUtils() {
	}

	/**
	 * Parses a locale written as by {@link Locale#toString()}, e.g. "fr" or "en_US"; "" gives the
	 * root locale.
	 *
	 * @return the locale, or null for null
	 * @throws IllegalArgumentException if the text is no locale
	 */
	public static Locale convertStringToLocale(String pValue) {
		return LocaleUtils.toLocale(pValue);
	}

	/**
	 * @return the constant of the enum class with this name, or null for null
	 * @throws IllegalArgumentException if the class is no enum or has no constant of this name
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object convertStringToEnum(String pValue, Class<?> pEnumClass) {
		if (pValue == null) {
			return null;
		}
		if (!pEnumClass.isEnum()) {
			throw new IllegalArgumentException(pEnumClass + " is not an enum");
		}
		return Enum.valueOf((Class) pEnumClass, pValue);
	}
}
