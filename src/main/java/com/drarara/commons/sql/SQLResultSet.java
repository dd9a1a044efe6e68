package com.drarara.commons.sql;

import com.drarara.commons.sql.exception.SQLCoreException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The rows of an SQLStmt query. Columns are read by 1-based index or by label.
 */
public class SQLResultSet {

	private ResultSet mResultSet;
	private String mSQL;
	private List<String> mOrderedColumnNames;

	SQLResultSet(ResultSet pResultSet, String pSQL) {
		mResultSet = pResultSet;
		mSQL = pSQL;
	}

	/**
	 * Moves to the next row; false when there is none.
	 */
	public boolean next() {
		try {
			return mResultSet.next();
		} catch (SQLException e) {
			throw SQLCoreException.statementFailed(e, mSQL);
		}
	}

	/**
	 * The value of the column at pIndex (the first column is 1) in the current row.
	 */
	public Object getObject(int pIndex) {
		try {
			return mResultSet.getObject(pIndex);
		} catch (SQLException e) {
			throw SQLCoreException.statementFailed(e, mSQL);
		}
	}

	/**
	 * The value of the column labelled pColumnName in the current row.
	 */
	public Object getObject(String pColumnName) {
		try {
			return mResultSet.getObject(pColumnName);
		} catch (SQLException e) {
			throw SQLCoreException.statementFailed(e, mSQL);
		}
	}

	/**
	 * The column labels in select order, upper-cased (PostgreSQL reports unquoted names in lower
	 * case, the mappings name them in upper case). Index 0 holds the first column.
	 */
	public List<String> getOrderedColumnNames() {
		if (mOrderedColumnNames == null) {
			try {
				ResultSetMetaData metaData = mResultSet.getMetaData();
				List<String> names = new ArrayList<String>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					names.add(metaData.getColumnLabel(i).toUpperCase(Locale.ROOT));
				}
				mOrderedColumnNames = Collections.unmodifiableList(names);
			} catch (SQLException e) {
				throw SQLCoreException.statementFailed(e, mSQL);
			}
		}
		return mOrderedColumnNames;
	}

	public void close() {
		try {
			mResultSet.close();
		} catch (SQLException e) {
			throw SQLCoreException.statementFailed(e, mSQL);
		}
	}
}
