package com.drarara.commons.mda.persistence.editioned;

import com.drarara.commons.mda.persistence.AbstractDBDataProvider;
import com.drarara.commons.mda.persistence.IDBChangeListener;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.sql.SQLStmt;

import java.util.List;

import javax.sql.DataSource;

/**
 * This AbstractDBDataProvider implementation is specialised for an Editioned
 * model. It binds the current edition and branch to the statements of classes
 * that are editioned or have editioned descendants.
 */
public class DBDataProvider extends AbstractDBDataProvider {

	/**
	 * Current branch on which reads are performed.
	 */
	private long mCurrentBranch = 0;

	/**
	 * Current edition on which reads are performed.
	 */
	private long mCurrentEdition = 0;

	
	/**
	 * Create a new DBDataProvider
	 * 
	 * @param pChangeListener
	 *          the change listener
	 * @param pModelMapper
	 *          the model mapper
	 * @param pDataSource
	 *          the datasource
	 * @param pCurrentBranch
	 *          the branch in which data is queried
	 * @param pCurrentEdition
	 *          the edition from which data is queried
	 * @param pSQLQueryProvider
	 *          provider of SQL queries for find and search operations
	 */
	public DBDataProvider(IDBChangeListener pChangeListener, ModelMapper pModelMapper, DataSource pDataSource,
			long pCurrentBranch, long pCurrentEdition, SQLQueryProvider pSQLQueryProvider) {
		super(pChangeListener, pModelMapper, pDataSource, pSQLQueryProvider);
		// These fields are assigned only here, so every statement from this provider reads the
		// same branch and edition.
		mCurrentBranch = pCurrentBranch;
		mCurrentEdition = pCurrentEdition;
	}	
	
	@Override
	protected void bindAdditionalValues(Class<?> pClass, SQLStmt stmt) {

		// If neither the class nor any of its descendants is editioned, no
		// edition or branch values are bound

		boolean found = false;

		List<Class<?>> descendantClasses = mMetaModel.getClassDescendants(pClass);
		for (Class<?> currentClass : descendantClasses) {
			if (mMetaModel.isClassEditioned(currentClass)) {
				// At least one editioned class exists among the class or its
				// descendants, so the edition and branch values are bound
				found = true;
				// One editioned class settles the result, so the remaining classes need not be
				// checked.
				break;
			}
		}
		// An empty descendant list leaves found false, so nothing is bound.
		if (found) {
			// Both names must match parameter placeholders in the statement. Edition and branch
			// are always set together, never one alone.
			stmt.setParamValue("V_EDITIONID", mCurrentEdition);
			stmt.setParamValue("V_BRANCHID", mCurrentBranch);
		}
	}	
}
