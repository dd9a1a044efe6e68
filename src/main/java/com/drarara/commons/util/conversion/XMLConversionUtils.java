package com.drarara.commons.util.conversion;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

/**
 * Conversions between Java values and the lexical forms of the XML Schema types boolean, int,
 * long and dateTime. Null converts to null both ways. What is written reads back to an equal
 * value.
 */
public final class XMLConversionUtils {

	/**
	 * Written in UTC with milliseconds, e.g. 2024-03-01T12:45:10.250Z. UTC keeps every instant
	 * exact, whereas some historic offsets of local time zones have seconds that XML Schema
	 * cannot write.
	 */
	private static final DateTimeFormatter sDateTimeWriteFormat = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX")
			.withZone(ZoneOffset.UTC);

	private XMLConversionUtils() {
	}

	public static String convertToXSDBoolean(Boolean pValue) {
		return pValue == null ? null : pValue.toString();
	}

	/**
	 * Accepts "true", "false", "1" and "0", with surrounding whitespace.
	 *
	 * @throws IllegalArgumentException for any other text
	 */
	public static Boolean convertFromXSDBoolean(String pValue) {
		if (pValue == null) {
			return null;
		}
		switch (pValue.trim()) {
		case "true":
		case "1":
			return Boolean.TRUE;
		case "false":
		case "0":
			return Boolean.FALSE;
		default:
			throw new IllegalArgumentException("Invalid xsd:boolean value '" + pValue + "'");
		}
	}

	public static String convertToXSDInt(Integer pValue) {
		return pValue == null ? null : pValue.toString();
	}

	/**
	 * @throws NumberFormatException if the text is no 32 bit integer
	 */
	public static Integer convertFromXSDInt(String pValue) {
		return pValue == null ? null : Integer.valueOf(pValue.trim());
	}

	public static String convertToXSDLong(Long pValue) {
		return pValue == null ? null : pValue.toString();
	}

	/**
	 * @throws NumberFormatException if the text is no 64 bit integer
	 */
	public static Long convertFromXSDLong(String pValue) {
		return pValue == null ? null : Long.valueOf(pValue.trim());
	}

	/**
	 * Writes the instant in UTC with milliseconds.
	 */
	public static String convertToXSDDateTime(Date pValue) {
		if (pValue == null) {
			return null;
		}
		// getTime() rather than toInstant(), which java.sql.Date does not support.
		return sDateTimeWriteFormat.format(Instant.ofEpochMilli(pValue.getTime()));
	}

	/**
	 * Reads an xsd:dateTime; fractional seconds beyond milliseconds are dropped and a value
	 * without a time zone is taken in the default time zone.
	 *
	 * @throws IllegalArgumentException if the text is no xsd:dateTime
	 */
	public static Date convertFromXSDDateTime(String pValue) {
		if (pValue == null) {
			return null;
		}
		try {
			TemporalAccessor lParsed = DateTimeFormatter.ISO_DATE_TIME.parse(pValue.trim());
			Instant lInstant;
			if (lParsed.isSupported(ChronoField.OFFSET_SECONDS)) {
				lInstant = Instant.from(lParsed);
			} else {
				lInstant = LocalDateTime.from(lParsed).atZone(ZoneId.systemDefault()).toInstant();
			}
			return new Date(lInstant.toEpochMilli());
		} catch (DateTimeParseException e) {
			throw new IllegalArgumentException("Invalid xsd:dateTime value '" + pValue + "'", e);
		}
	}
}
