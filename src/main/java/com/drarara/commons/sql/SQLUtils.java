package com.drarara.commons.sql;

import com.drarara.commons.sql.exception.SQLCoreException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection handling, list queries and transactions over the SQLStmt layer.
 */
public abstract class SQLUtils {

	private static Logger sLogger = LoggerFactory.getLogger(SQLUtils.class);

	/**
	 * Opens a connection of pDataSource; the caller closes it with {@link #close(Connection)}.
	 */
	public static Connection getConnection(DataSource pDataSource) {
		try {
			return pDataSource.getConnection();
		} catch (SQLException e) {
			throw SQLCoreException.jdbcOperationFailed(e, "getConnection");
		}
	}

	/**
	 * Closes the connection. A failure is only logged, so that it cannot hide the exception of a
	 * finally block's try.
	 */
	public static void close(Connection pConnection) {
		try {
			pConnection.close();
		} catch (SQLException e) {
			sLogger.warn("Closing the connection failed", e);
		}
	}

	/**
	 * Runs the query pSQL with the values of pParams (by parameter name) and maps each row with
	 * pRowMapper, in row order.
	 */
	public static <T> List<T> queryListValue(Connection pConnection, String pSQL, Map<String, ?> pParams, ISQLRowMapper<T> pRowMapper) {
		List<T> result = new ArrayList<T>();
		SQLStmt stmt = new SQLStmt(pConnection, pSQL);
		try {
			for (Map.Entry<String, ?> param : pParams.entrySet()) {
				stmt.setParamValue(param.getKey(), param.getValue());
			}
			SQLResultSet rs = stmt.executeQuery();
			try {
				while (rs.next()) {
					result.add(pRowMapper.mapRow(rs));
				}
			} finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return result;
	}

	/**
	 * Runs pCallback on a new connection of pDataSource in one transaction: commits when it
	 * returns (and restores the auto-commit mode), rolls back when it throws, then closes the
	 * connection. Returns the callback's result.
	 */
	public static <T> T execute(DataSource pDataSource, ITransactionCallback<T> pCallback) {
		Connection connection = getConnection(pDataSource);
		try {
			boolean autoCommit;
			try {
				autoCommit = connection.getAutoCommit();
				connection.setAutoCommit(false);
			} catch (SQLException e) {
				throw SQLCoreException.jdbcOperationFailed(e, "setAutoCommit");
			}
			T result;
			try {
				result = pCallback.doInTransaction(connection);
			} catch (RuntimeException | Error e) {
				try {
					connection.rollback();
				} catch (SQLException sqle) {
					e.addSuppressed(sqle);
				}
				throw e;
			}
			try {
				connection.commit();
				connection.setAutoCommit(autoCommit);
			} catch (SQLException e) {
				throw SQLCoreException.jdbcOperationFailed(e, "commit");
			}
			return result;
		} finally {
			close(connection);
		}
	}
}
