package com.drarara.commons.sql.meta;

import com.drarara.commons.sql.exception.SQLCoreException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * What the SQL layer knows of the database behind a connection: its type, told from the product
 * name of the connection's metadata, and the dialect for that type.
 */
public class DBMeta {

	private DBType mDBType;

	private DBMeta(DBType pDBType) {
		mDBType = pDBType;
	}

	public static DBMeta getMeta(Connection pConnection) {
		String productName;
		try {
			productName = pConnection.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			throw SQLCoreException.jdbcOperationFailed(e, "getDatabaseProductName");
		}
		return new DBMeta(getDBType(productName));
	}

	/**
	 * Shorthand for getMeta(pConnection).getDialect().
	 */
	public static IDBDialect getDialect(Connection pConnection) {
		return getMeta(pConnection).getDialect();
	}

	/**
	 * Throws UnsupportedOperationException for a database without a dialect (only PostgreSQL has
	 * one).
	 */
	public IDBDialect getDialect() {
		switch (mDBType) {
			case POSTGRESQL: return new PostgreSQLDialect();
			default: throw new UnsupportedOperationException(mDBType + ": no SQL dialect");
		}
	}

	/**
	 * E.g. "PostgreSQL", "Oracle", "Microsoft SQL Server".
	 */
	private static DBType getDBType(String pProductName) {
		if (pProductName.startsWith("PostgreSQL")) {
			return DBType.POSTGRESQL;
		}
		if (pProductName.startsWith("Oracle")) {
			return DBType.ORACLE;
		}
		if (pProductName.startsWith("Microsoft SQL Server")) {
			return DBType.SQLSERVER;
		}
		return DBType.UNKNOWN;
	}
}
