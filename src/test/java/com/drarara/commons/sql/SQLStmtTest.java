/*
 * Runs one end-to-end check of the sql layer against the configured PostgreSQL. It rebuilds a
 * sequence and table with plain JDBC, checks the connection's dialect and its sequence, then
 * inserts a row through a named-parameter SQLStmt and reads it back through SQLResultSet. The
 * insert and select share the first sequence value as key, so they run in this order on one
 * connection.
 */
package com.drarara.commons.sql;

import com.drarara.commons.mda.example.ExampleDatabase;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.sql.meta.IDBDialect;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sql layer against the PostgreSQL of the settings: the dialect, and a statement with named
 * parameters read back through its result set.
 */
class SQLStmtTest {

	@Test
	void talksToPostgreSQL() throws Exception {
		try (Connection conn = ExampleDatabase.dataSource().getConnection()) {
			try (Statement ddl = conn.createStatement()) {
				// Dropping first gives each run an empty table and a fresh sequence.
				ddl.execute("DROP TABLE IF EXISTS SQLSTMT_TEST");
				ddl.execute("DROP SEQUENCE IF EXISTS SEQ_SQLSTMT_TEST");
				ddl.execute("CREATE SEQUENCE SEQ_SQLSTMT_TEST");
				ddl.execute("CREATE TABLE SQLSTMT_TEST (ID BIGINT, NAME VARCHAR(50), LABEL VARCHAR(50), WHEN_DONE TIMESTAMP)");
			}
			IDBDialect dialect = DBMeta.getDialect(conn);
			assertEquals(dialect.getClass(), DBMeta.getMeta(conn).getDialect().getClass());
			assertNotNull(dialect.getTimeStamp(conn));
			long first = dialect.nextSeqVal(conn, "SEQ_SQLSTMT_TEST").longValueExact();
			// Two calls in a row must give consecutive values.
			assertEquals(first + 1, dialect.nextSeqVal(conn, "SEQ_SQLSTMT_TEST").longValueExact());

			Date when = new Date(1700000000123L);
			// :NAME occurs twice; ':LABEL' in quotes is text, ::text a cast
			SQLStmt insert = new SQLStmt(conn, "INSERT INTO SQLSTMT_TEST (ID, NAME, LABEL, WHEN_DONE) "
					+ "VALUES (:ID, :NAME, :NAME::text || ':LABEL', :WHEN_DONE)");
			insert.setParamValue("ID", first);
			insert.setParamValue("NAME", "doc");
			insert.setParamValue("WHEN_DONE", when);
			// One inserted row shows NAME bound at both places, while the quoted ':LABEL' and the
			// ::text cast stayed literal.
			assertEquals(1, insert.executeUpdate());
			insert.close();

			SQLStmt select = new SQLStmt(conn, "SELECT name, label, when_done FROM SQLSTMT_TEST WHERE ID = :ID AND NAME = :NAME");
			select.setParamValue("ID", first);
			select.setParamValue("NAME", "doc");
			SQLResultSet rs = select.executeQuery();
			assertTrue(rs.next());
			// The query names lower-case columns, yet upper-case names are expected back.
			assertEquals(List.of("NAME", "LABEL", "WHEN_DONE"), rs.getOrderedColumnNames());
			assertEquals("doc", rs.getObject(1));
			assertEquals("doc:LABEL", rs.getObject("LABEL"));
			// Comparing epoch millis checks that the 123 ms part survives TIMESTAMP.
			assertEquals(when.getTime(), ((Date) rs.getObject(3)).getTime());
			assertFalse(rs.next());
			rs.close();
			select.close();
		}
	}
}
