package com.drarara.commons.sql.meta;

import com.drarara.commons.sql.SQLUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Map;
import java.util.UUID;

/**
 * PostgreSQL dialect: current_timestamp, nextval and gen_random_uuid (PostgreSQL 13 and later).
 */
public class PostgreSQLDialect implements IDBDialect {

	@Override
	public Timestamp getTimeStamp(Connection pConnection) {
		return (Timestamp) selectSingleValue(pConnection, "select current_timestamp", Map.of());
	}

	/**
	 * The name is resolved like an identifier in SQL: unquoted, it is folded to lower case.
	 */
	@Override
	public BigDecimal nextSeqVal(Connection pConnection, String pSequenceName) {
		return BigDecimal.valueOf((Long) selectSingleValue(pConnection, "select nextval(cast(:V_SEQUENCE as regclass))",
				Map.of("V_SEQUENCE", pSequenceName)));
	}

	@Override
	public UUID newUUID(Connection pConnection) {
		return (UUID) selectSingleValue(pConnection, "select gen_random_uuid()", Map.of());
	}

	/**
	 * The first column of the single row of pSQL.
	 */
	private Object selectSingleValue(Connection pConnection, String pSQL, Map<String, ?> pParams) {
		return SQLUtils.queryListValue(pConnection, pSQL, pParams, pRs -> pRs.getObject(1)).get(0);
	}
}
