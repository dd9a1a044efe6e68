package com.drarara.commons.sql.meta;

/**
 * The database products the SQL layer tells apart.
 */
public enum DBType {
	ORACLE, POSTGRESQL, SQLSERVER, UNKNOWN;
}
