package com.drarara.commons.sql;

import java.sql.Connection;

/**
 * Work done on a connection inside one transaction, see SQLUtils.execute.
 */
public interface ITransactionCallback<T> {

	public T doInTransaction(Connection pConnection);
}
