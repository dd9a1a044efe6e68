/*
 * Holds one generated SQL statement and its named parameter values, and turns them into an
 * executable statement on a given connection.
 */
package com.drarara.commons.mda.persistence.massdelete;

import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.exception.SQLCoreException;

import java.sql.Connection;
import java.util.Map;

final class QueryFragment {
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
		final StringBuilder lBuilder = new StringBuilder();
		lBuilder.append("SQL: ");
		lBuilder.append(mStmt);
		lBuilder.append("\nBindings: ");
		lBuilder.append(mBindings.toString());
		lBuilder.append("\n");
		return lBuilder.toString();
	}

	public SQLStmt createStmt(Connection pConnection) {
		final SQLStmt lStmt = new SQLStmt(pConnection, mStmt);

		// Each binding key is set as a named parameter; if one fails with SQLCoreException the
		// statement is closed before the exception is rethrown, while on success the caller gets
		// the open statement and must close it.
		try {
			for (Map.Entry<String, Object> lBinding : mBindings.entrySet()) {
				lStmt.setParamValue(lBinding.getKey(), lBinding.getValue());
			}
			return lStmt;
		} catch (SQLCoreException e) {
			lStmt.close();
			throw e;
		}
	}
}
