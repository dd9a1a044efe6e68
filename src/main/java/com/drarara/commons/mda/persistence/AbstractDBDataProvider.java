/*
 * Loads object instances from a relational database and merges them with changes that a change
 * listener holds but has not yet written. For each load, a DBFilter is built from the caller's
 * filter after unwrapping any LimitFilter, and the query provider supplies the select SQL and
 * order-by clause. The query runs with the filter's named bindings plus the subclass's bindings.
 * Each row is mapped to an ObjInst through the ModelMapper's column mappings, and rows the
 * listener marks deleted or updated are dropped. Pending inserts and updates that match the filter
 * are then appended. New IDs and the current time come from the database dialect.
 */
package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.metadata.IDDef;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.AbstractFilter;
import com.drarara.commons.mda.objmgr.AndFilter;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.IDataProvider;
import com.drarara.commons.mda.objmgr.LimitFilter;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.PropFilter;
import com.drarara.commons.mda.objmgr.RefFilter;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLConversionUtils;
import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.DBMeta;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * Reads data from the DB
 *
 */
public abstract class AbstractDBDataProvider implements IDataProvider {

	/**
	 *
	 * The object instance
	 *
	 */
	private class DBRecord {
		/**
		 * Holds the values of the plain property columns of the row being read, keyed by PropDef.
		 */
		private Map<PropDef, Object> mPropVals = new HashMap<PropDef, Object>();
		/**
		 * Holds one IDValue per reference, built from that reference's ID columns once every
		 * column of the row has been read.
		 */
		private Map<RefDef, IDValue> mReferencedRefIDs = new HashMap<RefDef, IDValue>();

		private void setPropVal(PropDef pPropDef, Object pValue) {
			mPropVals.put(pPropDef, pValue);
		}

		private void setReferencedID(RefDef pRefDef, IDValue pIDValue) {
			mReferencedRefIDs.put(pRefDef, pIDValue);
		}

		private Map<PropDef, Object> getPropVals() {
			return mPropVals;
		}

		private Map<RefDef, IDValue> getReferencedRefIDs() {
			return mReferencedRefIDs;
		}

	}

	/**
	 * This model mapper allows getting record values from the local model
	 */
	private ModelMapper mModelMapper;

	/**
	 * This metamodel contains the objects that this facade can select
	 */
	protected MetaModel mMetaModel;

	private DataSource mDataSource;

	/**
	 * Tracks inserts, updates and deletes not yet in the database; loads consult it to hide stale
	 * rows and to add pending instances.
	 */
	private IDBChangeListener mChangeListener;

	/**
	 * Supplies the select SQL and order-by clause; getObjInstFromRs reads the row's class simple
	 * name from the first column of that SQL.
	 */
	private ISelectQueryProvider mSQLQueryProvider;

	public AbstractDBDataProvider(IDBChangeListener pChangeListener,
                                  ModelMapper pModelMapper, DataSource pDataSource,
                                  ISelectQueryProvider pSQLQueryProvider) {
		mModelMapper = pModelMapper;
		mSQLQueryProvider = pSQLQueryProvider;
		// The metamodel is taken from the mapper, so both describe the same model.
		mMetaModel = mModelMapper.getMetaModel();
		mDataSource = pDataSource;
		mChangeListener = pChangeListener;
	}

	@Override
	public List<ObjInst> loadObjects(Class<?> pObjectClass,
			AbstractFilter pFilter) {
		return getConsistentObjects(pObjectClass, pFilter);
	}

	@Override
	public ObjInst loadObjectByID(Class<?> pObjectClass, IDValue pObjectID) {
		// A null ID, or one whose value is null, matches nothing, so no query is run.
		if (pObjectID == null || pObjectID.isNull()) {
			return null;
		}
		List<PropFilter> idPropFilters = new ArrayList<PropFilter>();
		for (Entry<PropDef, Object> entry : pObjectID.getIdPropValues()
				.entrySet()) {
			// Each ID property becomes one EQUALS filter on its name, and these are AND-ed
			// together; e.g. an ID with two properties gives two filters.
			idPropFilters.add(new PropFilter(entry.getKey().getName(),
					PropFilter.Operator.EQUALS, entry.getValue()));
		}
		AndFilter idFilter = new AndFilter(
				idPropFilters.toArray(new PropFilter[0]));
		List<ObjInst> objInsts = getConsistentObjects(pObjectClass, idFilter);

		// Only the first match is returned, and an empty list gives null. The list can also hold a
		// pending inserted or updated instance that reconcilePostLoad added after the query.
		return objInsts == null ? null
				: (objInsts.size() == 0 ? null : objInsts.get(0));
	}

	@Override
	public List<ObjInst> loadReferencingObjectsByParentID(String pRefName,
			IDValue pToObjectID) {
		// An ID the listener reports as new has no rows in the database yet. An empty list is
		// returned without querying, so pending inserts are not merged on this path.
		if (mChangeListener.isNewIDValue(pToObjectID)) {
			return Collections.emptyList();
		}
		RefDef refDef = mMetaModel.getRefDefs().get(pRefName);
		RefFilter refFilter = new RefFilter(pRefName, pToObjectID);
		// Queries the class on the from side of the reference, keeping rows whose reference points
		// at the given parent.
		return getConsistentObjects(refDef.getFromClass(),
				refFilter);
	}

	@Override
	public IDValue getNewIDValue(Class<?> pObjectClass) {
		Map<PropDef, Object> retval = new HashMap<PropDef, Object>();
		UUID uuid = null;
		Connection conn = SQLUtils.getConnection(mDataSource);
		try {
			// One UUID is obtained through the dialect on a short-lived connection, which the
			// finally block closes even if the call throws.
			uuid = DBMeta.getMeta(conn).getDialect().newUUID(conn);
		} finally {
			SQLUtils.close(conn);
		}
		IDDef idDef = mMetaModel.getIDDef(pObjectClass);
		// Every ID property gets the same UUID; e.g. an ID of two properties maps both of them to
		// one value.
		for (PropDef propdef : idDef.getPropDefs()) {
			retval.put(propdef, uuid);
		}
		return new IDValue(retval);
	}

	private List<ObjInst> execSelectStatement(Class<?> pClass, String pSQL, Map<String, Object> pAdditionalBindings, Integer pLimit) {
		Connection conn = SQLUtils.getConnection(mDataSource);
		try {
			SQLStmt stmt = new SQLStmt(conn, pSQL);
			try {
				// Asks the driver to fetch rows 100 at a time.
				stmt.setFetchSize(100);
				if (pAdditionalBindings != null) {
					for (Entry<String, Object> entry : pAdditionalBindings.entrySet()) {
						stmt.setParamValue(entry.getKey(), entry.getValue());
					}
				}
				// Subclass bindings are applied after the filter's named bindings, just before the
				// query runs.
				bindAdditionalValues(pClass, stmt);
				SQLResultSet rs=stmt.executeQuery();
				try {
					// The nested finally blocks close the result set, then the statement, then the
					// connection, including when reading throws.
					return getObjInstListFromResultSet(pSQL, rs, pLimit);
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		} finally {
			SQLUtils.close(conn);
		}
	}

	private List<ObjInst> getObjInstListFromResultSet(String pSQL, SQLResultSet pRs, Integer pLimit) {
		List<ObjInst> children = new ArrayList<ObjInst>();

		while (pRs.next()) {
			// The limit is checked before a row is mapped, so no row past it is read. It counts
			// only kept rows; deleted or updated rows that are skipped do not use it up.
			if (pLimit != null && children.size() >= pLimit) {
				break;
			}
			ObjInst newObjInst = getObjInstFromRs(pRs);
			IDValue idValue = newObjInst.getIDValue();
			if (mChangeListener.isDeletedIDValue(idValue)
					|| mChangeListener.isUpdatedIDValue(idValue)) {
				// Deleted and updated instances are skipped; updated ones are added back by reconcilePostLoad.
				continue;
			}
			children.add(newObjInst);
		}

		return children;
	}


	protected abstract void bindAdditionalValues(Class<?> pClass,
			SQLStmt pStmt);

	public static class Element {

		/**
		 * Holds the mapping of one column. mRefDefMapping is null for a plain property column and
		 * set when the column is one ID column of a reference.
		 */
		PropDefMapping mPropDefMapping;
		RefDefMapping mRefDefMapping;
		Element(PropDefMapping  pPropDefMapping,
        RefDefMapping  pRefDefMapping) {
			mPropDefMapping = pPropDefMapping;
			mRefDefMapping = pRefDefMapping;
		}
		PropDefMapping getPropDefMapping() {
			return mPropDefMapping;
		}
		RefDefMapping getRefDefMapping() {
			return mRefDefMapping;
		}


	}

	private ObjInst getObjInstFromRs(SQLResultSet pRs) {
	    // The first column holds the simple name of the row's actual class, which can be a
	    // descendant of the queried class. That class's mappings decide which columns are read.
	    String classname = (String) pRs.getObject(1);
		Class<?> actualObjClass = mMetaModel.getManagedClassBySimpleName(classname);

		Collection<PropDefMapping> actualPropDefMappings = mModelMapper.getPropDefMappings(actualObjClass);
		Collection<RefDefMapping> actualrefDefMappings = mModelMapper.getRefDefMappings(actualObjClass);

		// Maps each selectable column name to its property mapping (and reference mapping, if any)
		Map<String, Element> columnNameToPropAndRefCache = new HashMap<String,  Element>();
		for (PropDefMapping propMap : actualPropDefMappings) {
			if (propMap.isSelectable()) {
				columnNameToPropAndRefCache.put(propMap.getRepoColumnName(), new Element(propMap, null));
			}
		}
		for (RefDefMapping refMap : actualrefDefMappings) {
			for (PropDefMapping propMap : refMap.getPropDefMappings()) {
				if (propMap.isSelectable()) {
					// Reference ID columns are put in after property columns, so a column name
					// used by both ends up mapped to the reference.
					columnNameToPropAndRefCache.put(propMap.getRepoColumnName(), new Element(propMap, refMap));
				}
			}
		}


		DBRecord currentRecord = new DBRecord();
		Map<RefDefMapping, Map<PropDef, Object>> tempRefDefIdMap = new HashMap<RefDefMapping, Map<PropDef, Object>>();

		// The first ordered column holds the class name, so it is skipped
		for (int i = 1; i < pRs.getOrderedColumnNames().size(); i++) {
			String colName = pRs.getOrderedColumnNames().get(i);
			Element element = columnNameToPropAndRefCache.get(colName);
			// Columns with no selectable mapping for the actual class are ignored.
			if (element == null)
				continue;
			if (element.getRefDefMapping() == null) {
				PropDefMapping propDefMapping = element.getPropDefMapping();
				Object val = ConversionUtil.convertFromDB(propDefMapping, pRs.getObject(propDefMapping.getRepoColumnName()));
				currentRecord.setPropVal(propDefMapping.getPropDef(), val);
			} else {
				RefDefMapping refDefMapping = element.getRefDefMapping();
				// ID columns are grouped per reference; e.g. a reference with two ID columns
				// collects both here and yields one IDValue with two entries.
				Map<PropDef, Object> idPropValues = tempRefDefIdMap.get(refDefMapping);
				if (idPropValues == null) {
					idPropValues = new HashMap<PropDef, Object>();
					tempRefDefIdMap.put(refDefMapping, idPropValues);
				}
				PropDefMapping propDefMapping = element.getPropDefMapping();
				Object val = ConversionUtil.convertFromDB(propDefMapping, pRs.getObject(propDefMapping.getRepoColumnName()));
				idPropValues.put(propDefMapping.getPropDef(), val);
			}
		}

		// A reference with no mapped column in the row gets no IDValue at all.
		for (Entry<RefDefMapping, Map<PropDef, Object>> tempIdMap : tempRefDefIdMap.entrySet()) {
			currentRecord.setReferencedID(tempIdMap.getKey().getRefDef(), new IDValue(tempIdMap.getValue()));
		}

		return new ObjInst(mMetaModel, actualObjClass, currentRecord.getPropVals(), currentRecord.getReferencedRefIDs());

	}

	/**
	 *
	 * @param pClass
	 *            the queried class
	 * @param pObjInsts
	 *            the list of objinst to insert the child object into
	 * @param pFilter
	 *            the filter currently used to query the objects. This may be
	 *            null
	 */
	private void reconcilePostLoad(Class<?> pClass, List<ObjInst> pObjInsts,
			AbstractFilter pFilter) {
		/**
		 * Modified (inserted or updated) instances of the class or its
		 * descendants are added to the list of instances when they match the
		 * current filter.
		 *
		 * Delete actions are ignored here.
		 *
		 */
		{
			// Pending inserts whose class is pClass or one of its descendants are appended in the
			// listener's sorted order when there is no filter or the filter accepts them.
			for (IChangedInst changedinst : mChangeListener.getSortedInserts()) {
				ObjInst objinst = changedinst.getObjInst();
				if (mMetaModel.getClassDescendants(pClass).contains(
						objinst.getObjectClass())) {
					if (pFilter == null) {
						pObjInsts.add(objinst);
					} else if (pFilter.accepts(objinst)) {
						pObjInsts.add(objinst);
					}
				}
			}

			// Must also check updated ones
			for (IChangedInst changedinst : mChangeListener
					.getSortedUpdates()) {
				// Updated instances come from the listener rather than the database; they replace
				// the rows that getObjInstListFromResultSet skipped.
				ObjInst objinst = changedinst.getObjInst();
				if (mMetaModel.getClassDescendants(pClass).contains(
						objinst.getObjectClass())) {
					if (pFilter == null) {
						pObjInsts.add(objinst);
					} else if (pFilter.accepts(objinst)) {
						pObjInsts.add(objinst);
					}
				}
			}
		}

	}

	private List<ObjInst> getConsistentObjects(Class<?> pObjectClass,
			AbstractFilter pFilter) {
		DBFilter dbfilter = null;
		LimitFilter limitFilter = null;

		Map<String, Object> dbfilterbindings = null;

		if (pFilter != null) {
			AbstractFilter actualFilter = null;
			// The LimitFilter goes to the order-by builder and supplies the row count; its wrapped
			// filter, which may be null, becomes the DBFilter.
			if (pFilter instanceof LimitFilter) {
				limitFilter = (LimitFilter) pFilter;
				actualFilter = limitFilter.getWrappedFilter();
			} else {
				actualFilter = pFilter;
			}

			if (actualFilter != null) {
				dbfilter = new DBFilter(mModelMapper, pObjectClass,
						actualFilter);
				dbfilterbindings = dbfilter.getSQLBindings();
			}
		}

		// A null limit reads every row.
		Integer limit = (limitFilter != null) ? limitFilter.getLimit() : null;

		String orderByClause = mSQLQueryProvider.buildOrderByClause(
				pObjectClass, limitFilter);
		String sql = mSQLQueryProvider.getSelectSQL(pObjectClass, dbfilter,
				orderByClause);
		List<ObjInst> objInsts = execSelectStatement(pObjectClass, sql, dbfilterbindings, limit);



		// The caller's original filter, LimitFilter included, decides which pending instances are
		// added. They are appended after the limited rows, so the result can be longer than the
		// limit.
		reconcilePostLoad(pObjectClass, objInsts, pFilter);

		return objInsts;
	}


	@Override
	public Date getCurrentTime() {
		return SQLUtils.execute(mDataSource, new ITransactionCallback<Date>() {

			@Override
			public Date doInTransaction(Connection pConnection) {
				// Uses the database's timestamp, read through the dialect and converted to
				// java.util.Date.
				return SQLConversionUtils.sqlTimestamp2UtilDate(DBMeta.getDialect(pConnection).getTimeStamp(pConnection));
			}
		});

	}


}
