package com.drarara.commons.sql;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Conversions between java.util and java.sql date values. Null gives null.
 */
public abstract class SQLConversionUtils {

	public static Timestamp utilDate2SqlTimestamp(Date pDate) {
		return pDate == null ? null : new Timestamp(pDate.getTime());
	}

	/**
	 * Returns a plain java.util.Date, precise to the millisecond.
	 */
	public static Date sqlTimestamp2UtilDate(Timestamp pTimestamp) {
		return pTimestamp == null ? null : new Date(pTimestamp.getTime());
	}
}
