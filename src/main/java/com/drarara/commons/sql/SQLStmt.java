package com.drarara.commons.sql;

import com.drarara.commons.sql.exception.SQLCoreException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;

/**
 * A prepared statement whose parameters are named: each <code>:NAME</code> of the SQL is a
 * parameter, and a name may occur several times. A colon inside quotes or comments and the
 * PostgreSQL cast <code>::</code> are no parameters. The values are kept, so the statement can be
 * executed again after some of them were set anew.
 */
public class SQLStmt {

	private static Logger sLogger = LoggerFactory.getLogger(SQLStmt.class);

	private String mSQL;
	/**
	 * The parameter name of each JDBC placeholder, in order.
	 */
	private List<String> mParamNames = new ArrayList<String>();
	private Map<String, Object> mParamValues = new HashMap<String, Object>();
	private PreparedStatement mStatement;

	/**
	 * Parses pSQL and prepares it on pConnection; the statement must be closed after use.
	 */
	public SQLStmt(Connection pConnection, String pSQL) {
		mSQL = pSQL;
		ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(pSQL);
		for (SqlParameter param : NamedParameterUtils.buildSqlParameterList(parsedSql, EmptySqlParameterSource.INSTANCE)) {
			mParamNames.add(param.getName());
		}
		String jdbcSQL = NamedParameterUtils.substituteNamedParameters(parsedSql, EmptySqlParameterSource.INSTANCE);
		try {
			mStatement = pConnection.prepareStatement(jdbcSQL);
		} catch (SQLException e) {
			throw SQLCoreException.statementFailed(e, pSQL);
		}
	}

	/**
	 * Sets the value of every occurrence of the parameter pName. A plain java.util.Date is bound
	 * as a timestamp; null is bound as SQL NULL. Throws SQLCoreException if the SQL has no such
	 * parameter.
	 */
	public void setParamValue(String pName, Object pValue) {
		if (!mParamNames.contains(pName)) {
			throw SQLCoreException.unknownParameter(pName, mSQL);
		}
		mParamValues.put(pName, pValue);
	}

	public void setFetchSize(int pFetchSize) {
		try {
			mStatement.setFetchSize(pFetchSize);
		} catch (SQLException e) {
			throw SQLCoreException.statementFailed(e, mSQL);
		}
	}

	/**
	 * Runs the query with the values set so far; the result set must be closed after use.
	 */
	public SQLResultSet executeQuery() {
		bindValues();
		try {
			return new SQLResultSet(mStatement.executeQuery(), mSQL);
		} catch (SQLException e) {
			throw SQLCoreException.statementFailed(e, mSQL);
		}
	}

	/**
	 * Runs the insert, update or delete with the values set so far and returns the row count.
	 */
	public int executeUpdate() {
		bindValues();
		try {
			return mStatement.executeUpdate();
		} catch (SQLException e) {
			throw SQLCoreException.statementFailed(e, mSQL);
		}
	}

	public void close() {
		try {
			mStatement.close();
		} catch (SQLException e) {
			throw SQLCoreException.statementFailed(e, mSQL);
		}
	}

	private void bindValues() {
		sLogger.debug("Executing {} with {}", mSQL, mParamValues);
		try {
			for (int i = 0; i < mParamNames.size(); i++) {
				String name = mParamNames.get(i);
				if (!mParamValues.containsKey(name)) {
					throw SQLCoreException.missingParameter(name, mSQL);
				}
				StatementCreatorUtils.setParameterValue(mStatement, i + 1, SqlTypeValue.TYPE_UNKNOWN, mParamValues.get(name));
			}
		} catch (SQLException e) {
			throw SQLCoreException.statementFailed(e, mSQL);
		}
	}
}
