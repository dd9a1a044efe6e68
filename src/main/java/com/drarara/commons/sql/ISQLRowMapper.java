package com.drarara.commons.sql;

/**
 * Maps the current row of a result set to one value.
 */
public interface ISQLRowMapper<T> {

	public T mapRow(SQLResultSet pRs);
}
