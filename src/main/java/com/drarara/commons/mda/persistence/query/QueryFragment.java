package com.drarara.commons.mda.persistence.query;

import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.exception.SQLCoreException;

import java.sql.Connection;
import java.util.Map;

/**
 * An object representing a SQL query fragment, with placeholder for parameter
 * values.
 */
public final class QueryFragment {
	private String mStmt;
	private Map<String, Object> mBindings;

	public QueryFragment(String pStmt, Map<String, Object> pBindings) {
		mStmt = pStmt;
		mBindings = pBindings;
	}

	public String getStmt() {
		return mStmt;
	}

	public Map<String, Object> getBindings() {
		return mBindings;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SQL: ");
		stringBuilder.append(mStmt);
		stringBuilder.append("\nBindings: ");
		// The bindings map must not be null, since it is dereferenced here.
		stringBuilder.append(mBindings.toString());
		stringBuilder.append("\n");

		return stringBuilder.toString();
	}

	/**
	 * Build a SQLStmt with the bindings set.
	 * <p>
	 * The statement must be closed after it's been used. It is closed
	 * automatically if there is an error in setting the parameters.
	 */
	public SQLStmt createStmt(Connection pConnection) {
		// Each binding key is passed as a parameter name, so it has to match a :name placeholder
		// in the statement text.
		SQLStmt stmt = new SQLStmt(pConnection, mStmt);

		try {
			for (Map.Entry<String, Object> binding : mBindings.entrySet()) {
				stmt.setParamValue(binding.getKey(), binding.getValue());
			}
		} catch (SQLCoreException e) {
			// The caller never receives the statement on failure, so it is closed here before
			// rethrowing.
			stmt.close();
			throw e;
		}

		return stmt;
	}
}
