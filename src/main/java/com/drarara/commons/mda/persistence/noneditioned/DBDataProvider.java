package com.drarara.commons.mda.persistence.noneditioned;

import com.drarara.commons.mda.persistence.AbstractDBDataProvider;
import com.drarara.commons.mda.persistence.IDBChangeListener;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.sql.SQLStmt;

import javax.sql.DataSource;

/**
 * An implementation of a {@link IDataProvider DataProvider} that handles
 * non-edition objects.
 */
public class DBDataProvider extends AbstractDBDataProvider {

	/**
	 * Create a DBDataProvider using a specific {@link DataSource}.
	 * 
	 * @param pChangeListener
	 *            The custom listener that will be triggered when a change
	 *            occurred.
	 * @param pModelMapper
	 *            The {@link ModelDef} / Repository mapper
	 * @param pDataSource
	 *            The datasource
	 * @param pSQLQueryProvider
	 *            The provider of the SQL queries
	 */
	public DBDataProvider(IDBChangeListener pChangeListener,
			ModelMapper pModelMapper, DataSource pDataSource,
			SQLQueryProvider pSQLQueryProvider) {
		// All state is held by the base class. This subclass differs only in binding nothing
		// extra.
		super(pChangeListener, pModelMapper, pDataSource, pSQLQueryProvider);
	}

	/**
	 * Called by the base class for each statement. The empty body means only the values the base
	 * class binds are sent, whatever pClass is.
	 */
	@Override
	protected void bindAdditionalValues(Class<?> pClass, SQLStmt pStmt) {
		// Nothing to bind on this type of objects.
	}

}
