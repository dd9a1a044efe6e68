/*
 * Builds the SQL text for reading and writing model objects that share one table per class tree,
 * where a CLASSNAME column holds each row's simple class name. Selects and existence checks limit
 * rows to the simple names of the class's descendants. Columns come from the ModelMapper property
 * and reference mappings, and editioned classes are rejected. The DML texts use named
 * placeholders: data columns are bound by their own column name and system columns by V_-prefixed
 * names. Updates and deletes match a row only by its key columns, CLASSNAME and the old REVISION,
 * so the caller must bind all of those.
 */
package com.drarara.commons.mda.persistence.noneditioned;

import com.drarara.commons.mda.metadata.IDDef;
import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.LimitFilter;
import com.drarara.commons.mda.persistence.DBFilter;
import com.drarara.commons.mda.persistence.IChangedInst;
import com.drarara.commons.mda.persistence.ISelectQueryProvider;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.util.lang.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SQLQueryProvider implements ISelectQueryProvider {

    private ModelMapper mModelMapper;
    private MetaModel mMetaModel;

    public SQLQueryProvider(ModelMapper pModelMapper) {
        mModelMapper = pModelMapper;
        mMetaModel = mModelMapper.getMetaModel();
    }

    /**
     * Suppose the descendants of pClass are Foo and Bar, mapped to table T with one selectable
     * column X. The result is "select CLASSNAME, X from T where CLASSNAME in ('Foo', 'Bar')",
     * followed by " and " plus the filter's SQL clause and " order by " plus pOrderByClause when
     * each is non-null.
     */
    @Override
    public String getSelectSQL(Class<?> pClass, DBFilter pFilter,
			String pOrderByClause) {
        StringBuilder sql = new StringBuilder();
        sql.append("select ");
		sql.append(StringUtils.join(getSelectCols(pClass), ", "));
        sql.append(" from ").append(mModelMapper.getTableName(pClass));
        sql.append(" where ");
		sql.append(getClassPredicate(pClass));
		if (pFilter != null) {
			sql.append(" and ").append(pFilter.getSQLClause());
		}
		if (pOrderByClause != null) {
			sql.append(" order by ").append(
					pOrderByClause);
		}
        return sql.toString();
    }

    /**
     * CLASSNAME comes first. Then, for each descendant class, come the selectable columns of its
     * own properties and of the properties behind its references. The set drops a column already
     * added by another class or reference, while the list keeps first-seen order, so each column
     * appears once.
     */
    private Collection<String> getSelectCols(Class<?> pClass) {
		List<Class<?>> descendantClasses = mMetaModel.getClassDescendants(pClass);
		List<String> selectcols = new ArrayList<>();
		Set<String>selectColsSet = new HashSet<>();
		selectcols.add("CLASSNAME");
		for (Class<?> currentClass : descendantClasses) {
			Collection<PropDefMapping> propDefMappings = mModelMapper
					.getPropDefMappings(currentClass);
			Collection<RefDefMapping> refDefMappings = mModelMapper
					.getRefDefMappings(currentClass);
			for (PropDefMapping propMap : propDefMappings) {
				if (propMap.isSelectable()) {
					String colName = propMap.getRepoColumnName();
					if (!selectColsSet.contains(colName)) {
						selectColsSet.add(colName);
						selectcols.add(colName);
					}
				}
			}
			for (RefDefMapping refMap : refDefMappings) {
				for (PropDefMapping propMap : refMap.getPropDefMappings()) {
					if (propMap.isSelectable()) {
						String colName = propMap.getRepoColumnName();
						if (!selectColsSet.contains(colName)) {
							selectColsSet.add(colName);
							selectcols.add(colName);
						}
					}
				}
			}
		}
		return selectcols;
	}

	/**
	 * The quoted names are collected in a HashSet, so their order inside "in (...)" is unspecified
	 * and equal simple names appear once. The first editioned descendant met aborts with a
	 * RuntimeException.
	 */
	private String getClassPredicate(Class<?> pClass) {
		Set<String> nonEdtionedClassesList = new HashSet<>();
		List<Class<?>> descendantClasses = mMetaModel.getClassDescendants(pClass);
		for (Class<?> currentClass : descendantClasses) {
			String classFilter = "'" + currentClass.getSimpleName() + "'";
			if (mMetaModel.isClassEditioned(currentClass)) {
				throw new RuntimeException("Editioned class not supported");
			}
			nonEdtionedClassesList.add(classFilter);
		}
		StringBuffer buff = new StringBuffer();
		buff.append("CLASSNAME in (")
				.append(StringUtils.join(nonEdtionedClassesList, ", "))
				.append(")");
		return buff.toString();
	}

	/**
	 * For table T keyed by column ID the text is "delete from T where ID = :ID and CLASSNAME =
	 * :V_CLASSNAME and REVISION = :V_OLD_REVISION". A row whose REVISION differs from the bound
	 * old revision is left untouched.
	 */
	String getDMLDeleteSQL(Class<?> objClass) {
		StringBuffer sql = new StringBuffer();
		List<String> keypredicate = getDMLKeyPredicate(objClass);
		sql.append("delete from ");
		sql.append(mModelMapper.getTableName(objClass));
		sql.append(" where ");
		sql.append(StringUtils.join(keypredicate, " and "));
		sql.append(" and CLASSNAME = :V_CLASSNAME");
		sql.append(" and REVISION = :V_OLD_REVISION");
		return sql.toString();
    }

    /**
     * Each ID property maps to one "column = :column" term, so a two-column key yields two terms
     * for the caller to join with " and ".
     */
    private List<String> getDMLKeyPredicate(Class<?> objClass) {
		List<String> keypredicate = new ArrayList<>();
		IDDef idDef = mModelMapper.getIDDef(objClass);
		for (PropDef propdef : idDef.getPropDefs()) {
			PropDefMapping propMap = mModelMapper.getPropDefMapping(objClass,
					propdef);
			keypredicate.add(propMap.getRepoColumnName() + " = :"
					+ propMap.getRepoColumnName());
		}
		return keypredicate;
	}

	/**
	 * Six audit and system columns always come first with V_ placeholders; after them come the
	 * insertable columns from getAllPropDefMappings, each bound by its own column name. With one
	 * insertable column X on table T the text ends "(CLASSNAME, REVISION, CREDATE, CREATOR,
	 * UPDDATE, UPDATOR, X) values (:V_CLASSNAME, :V_REVISION, :V_CREDATE, :V_CREATOR, :V_UPDDATE,
	 * :V_UPDATOR, :X)".
	 */
	String getDMLInsertSQL(Class<?> pClass) {
		StringBuffer sql = new StringBuffer();
		Collection<PropDefMapping> propDefMappings = mModelMapper
				.getAllPropDefMappings(pClass);
		List<String> insertcols = new ArrayList<>();
		List<String> insertbindcols = new ArrayList<>();

		insertcols.add("CLASSNAME");
		insertbindcols.add(":V_CLASSNAME");

		insertcols.add("REVISION");
		insertbindcols.add(":V_REVISION");

		insertcols.add("CREDATE");
		insertbindcols.add(":V_CREDATE");

		insertcols.add("CREATOR");
		insertbindcols.add(":V_CREATOR");

		insertcols.add("UPDDATE");
		insertbindcols.add(":V_UPDDATE");

		insertcols.add("UPDATOR");
		insertbindcols.add(":V_UPDATOR");

		for (PropDefMapping propMap : propDefMappings) {
			if (propMap.isInsertable()) {
				insertcols.add(propMap.getRepoColumnName());
				insertbindcols.add(":" + propMap.getRepoColumnName());
			}
		}

		sql.append("insert into ")
				.append(mModelMapper.getTableName(pClass));
		sql.append(" (").append(StringUtils.join(insertcols, ", ")).append(")");
		sql.append(" values");
		sql.append(" (").append(StringUtils.join(insertbindcols, ", "))
				.append(")");
		return sql.toString();
	}

	/**
	 * Only the changed properties and references whose mappings are updatable enter the set list.
	 * REVISION is assigned from :V_NEW_REVISION but matched against :V_OLD_REVISION, so the caller
	 * binds both values.
	 */
	String getDMLUpdateSQL(IChangedInst pChangedInst,
			boolean pOverrideCreateAuditInfo) {
		StringBuffer sql = new StringBuffer();
		Class<?> objClass = pChangedInst.getObjInst().getObjectClass();
		List<String> updatepredicate = new ArrayList<>();
		for (String propName : pChangedInst.getChangedPropNames()) {
			PropDef propdef = mMetaModel.getPropDef(objClass, propName);
			PropDefMapping propMap = mModelMapper
					.getPropDefMapping(objClass, propdef);
			if (propMap.isUpdatable()) {
				updatepredicate.add(propMap.getRepoColumnName() + " = :"
						+ propMap.getRepoColumnName());
			}
		}
		for (String refName : pChangedInst.getChangedRefNames()) {
			// A reference can map to several columns, and each updatable one gets its own
			// assignment.
			RefDef refdef = mMetaModel.getReferencedRefDef(objClass, refName);
			RefDefMapping refMap = mModelMapper
					.getRefDefMapping(objClass, refdef);
			for (PropDefMapping propMap : refMap.getPropDefMappings()) {
				if (propMap.isUpdatable()) {
					updatepredicate.add(propMap.getRepoColumnName() + " = :"
							+ propMap.getRepoColumnName());
				}
			}
		}

		List<String> keypredicate = getDMLKeyPredicate(objClass);
		sql.append("update ");
		sql.append(mModelMapper.getTableName(objClass));
		// CREATOR and CREDATE are rewritten only when the caller asks to override the creation
		// audit info; UPDATOR, UPDDATE and REVISION are always set.
		if (pOverrideCreateAuditInfo) {
			updatepredicate.add("CREATOR  = :V_CREATOR");
			updatepredicate.add("CREDATE = :V_CREDATE");
		}
		updatepredicate.add("UPDATOR  = :V_UPDATOR");
		updatepredicate.add("UPDDATE = :V_UPDDATE");
		updatepredicate.add("REVISION = :V_NEW_REVISION");
		// Joined last, so the set clause holds no stray comma when no changed column is updatable
		sql.append(" set ");
		sql.append(StringUtils.join(updatepredicate, ", "));
		sql.append(" where ");
		sql.append(StringUtils.join(keypredicate, " and "));
		sql.append(" and CLASSNAME = :V_CLASSNAME");
		sql.append(" and REVISION = :V_OLD_REVISION");
		return sql.toString();
	}

    /**
     * The caller supplies the column text, for example "count(*)"; the row limits match
     * getSelectSQL but there is no order by.
     */
    String getSelectCheckExists(Class<?> pClass, String pColumnsClause, DBFilter pFilter) {
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        sql.append(pColumnsClause);
        sql.append(" from ").append(mModelMapper.getTableName(pClass));
			sql.append(" where ");
			sql.append(getClassPredicate(pClass));
			if (pFilter != null) {
				sql.append(" and ").append(pFilter.getSQLClause());
			}
        return sql.toString();
    }

    /**
     * Yields "select 1 from T where CLASSNAME in (...) and ID = :ID" for a table T keyed by ID, so
     * only the key columns need binding.
     */
    String getSelectObjectExists(Class<?> pClass) {
        StringBuffer sql = new StringBuffer();
        sql.append("select 1");
        sql.append(" from ").append(mModelMapper.getTableName(pClass));
	    sql.append(" where ");
		sql.append(getClassPredicate(pClass));
        sql.append(" and ").append(StringUtils.join(getDMLKeyPredicate(pClass), " and "));
	    return sql.toString();
	}

	@Override
	public String buildOrderByClause(Class<?> pObjectClass,
			LimitFilter pLimitFilter) {
		// Returns null when there is no filter or it has no criteria, which getSelectSQL reads as
		// no order by.
		if (pLimitFilter != null
				&& !pLimitFilter.getOrderByCriterias().isEmpty()) {
			StringBuilder bldr = new StringBuilder();
			for (LimitFilter.OrderByCriteria crit : pLimitFilter.getOrderByCriterias()) {
				if (bldr.length() > 0) {
					bldr.append(", ");
				}
				// Each criterion name is resolved as a property of pObjectClass. Criteria name
				// ascending and then date descending give "NAME_COL, DATE_COL DESC", using
				// whatever columns those properties map to.
				PropDef propdef = mMetaModel.getPropDef(pObjectClass,
						crit.getRefOrPropName());
				PropDefMapping propmap = mModelMapper
						.getPropDefMapping(pObjectClass, propdef);
				String colName = propmap.getRepoColumnName();
				bldr.append(colName);
				if (!crit.isAscending()) {
					bldr.append(" DESC");
				}
			}
			return bldr.toString();
		}
		return null;
	}
}
