package com.drarara.commons.sql.meta;

import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.UUID;

/**
 * PostgreSQL dialect: current_timestamp, nextval and gen_random_uuid (PostgreSQL 13 and later).
 */
public class PostgreSQLDialect implements IDBDialect {

	@Override
	public Timestamp getTimeStamp(Connection pConnection) {
		return (Timestamp) selectSingleValue(pConnection, "select current_timestamp", null);
	}

	/**
	 * The name is resolved like an identifier in SQL: unquoted, it is folded to lower case.
	 */
	@Override
	public BigDecimal nextSeqVal(Connection pConnection, String pSequenceName) {
		return BigDecimal.valueOf((Long) selectSingleValue(pConnection, "select nextval(cast(:V_SEQUENCE as regclass))", pSequenceName));
	}

	@Override
	public UUID newUUID(Connection pConnection) {
		return (UUID) selectSingleValue(pConnection, "select gen_random_uuid()", null);
	}

	/**
	 * The first column of the single row of pSQL, with the parameter V_SEQUENCE (if any) set to
	 * pParamValue.
	 */
	private Object selectSingleValue(Connection pConnection, String pSQL, Object pParamValue) {
		SQLStmt stmt = new SQLStmt(pConnection, pSQL);
		try {
			if (pParamValue != null) {
				stmt.setParamValue("V_SEQUENCE", pParamValue);
			}
			SQLResultSet rs = stmt.executeQuery();
			try {
				rs.next();
				return rs.getObject(1);
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
	}
}
