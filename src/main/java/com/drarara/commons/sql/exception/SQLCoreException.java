package com.drarara.commons.sql.exception;

import com.drarara.commons.util.i18n.AbstractLocalizedRTException;
import com.drarara.commons.util.i18n.ILocalizedMessage;

/**
 * Unchecked exception of the SQL layer: wraps the SQLExceptions of JDBC and the failures of the
 * value converters. Instances come from the static factories.
 */
public class SQLCoreException extends AbstractLocalizedRTException {
	private static final long serialVersionUID = 1L;

	private SQLCoreException(ILocalizedMessage pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	/**
	 * A converter failed on pValue; pValueClass and pConverterClass are class names.
	 */
	public static SQLCoreException conversionError(Throwable pCause, Object pValue, String pValueClass, String pConverterClass) {
		return new SQLCoreException(SQLMessage.conversionError(pValue, pValueClass, pConverterClass), pCause);
	}

	/**
	 * A value was set for a name that is no parameter of the statement.
	 */
	public static SQLCoreException unknownParameter(String pParamName, String pSQL) {
		return new SQLCoreException(SQLMessage.unknownParameter(pParamName, pSQL), null);
	}

	/**
	 * The statement was executed while one of its parameters had no value.
	 */
	public static SQLCoreException missingParameter(String pParamName, String pSQL) {
		return new SQLCoreException(SQLMessage.missingParameter(pParamName, pSQL), null);
	}

	public static SQLCoreException statementFailed(Throwable pCause, String pSQL) {
		return new SQLCoreException(SQLMessage.statementFailed(pSQL), pCause);
	}

	public static SQLCoreException jdbcOperationFailed(Throwable pCause, String pOperation) {
		return new SQLCoreException(SQLMessage.jdbcOperationFailed(pOperation), pCause);
	}
}
