package com.drarara.commons.sql.exception;

import com.drarara.commons.util.i18n.LocalizedMessage;

/**
 * Localized messages of the SQL layer. Messages come only from the factories below, which fix
 * each key and its argument list.
 */
public class SQLMessage extends LocalizedMessage {

	/**
	 * Base name of the bundle in which all the keys below are looked up.
	 */
	private static final String RESOURCE_BUNDLE = "com.drarara.commons.sql.res.SQLMessage";

	private static final String SQLMessage_ConversionError = "SQLMessage_ConversionError";
	private static final String SQLMessage_UnknownParameter = "SQLMessage_UnknownParameter";
	private static final String SQLMessage_MissingParameter = "SQLMessage_MissingParameter";
	private static final String SQLMessage_StatementFailed = "SQLMessage_StatementFailed";
	private static final String SQLMessage_JDBCOperationFailed = "SQLMessage_JDBCOperationFailed";

	private SQLMessage(String pMessageID, Object... pMessageArgs) {
		super(RESOURCE_BUNDLE, pMessageID, pMessageArgs);
	}

	/**
	 * Arguments: the value, the name of its class, the name of the converter class.
	 */
	public static SQLMessage conversionError(Object pValue, String pValueClass, String pConverterClass) {
		return new SQLMessage(SQLMessage_ConversionError, pValue, pValueClass, pConverterClass);
	}

	public static SQLMessage unknownParameter(String pParamName, String pSQL) {
		return new SQLMessage(SQLMessage_UnknownParameter, pParamName, pSQL);
	}

	public static SQLMessage missingParameter(String pParamName, String pSQL) {
		return new SQLMessage(SQLMessage_MissingParameter, pParamName, pSQL);
	}

	public static SQLMessage statementFailed(String pSQL) {
		return new SQLMessage(SQLMessage_StatementFailed, pSQL);
	}

	/**
	 * pOperation names the JDBC call that failed, e.g. getConnection or commit.
	 */
	public static SQLMessage jdbcOperationFailed(String pOperation) {
		return new SQLMessage(SQLMessage_JDBCOperationFailed, pOperation);
	}
}
