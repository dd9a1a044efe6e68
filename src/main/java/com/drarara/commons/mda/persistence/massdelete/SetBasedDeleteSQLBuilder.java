/*
 * Builds the DELETE statement, with named parameter bindings, that removes the rows of one class
 * reached from a root object through a path of references. The path length picks the shape: an
 * empty path deletes by the root's own id columns, one reference deletes rows whose reference
 * columns equal the root id, and longer paths delete by id tuple from a nested select that joins
 * back along the path to the root. Aliases are T plus a position, the deleted table at T(path
 * size) and the first reference's from-table at T1. Every binding holds a root id value keyed by
 * its column name.
 */
package com.drarara.commons.mda.persistence.massdelete;

import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.util.function.Function;
import com.drarara.commons.util.lang.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SetBasedDeleteSQLBuilder {

	private ModelMapper mModelMapper;

	public SetBasedDeleteSQLBuilder(ModelMapper pModelMapper) {
		mModelMapper = pModelMapper;
	}

	public QueryFragment buildDeleteQuery(Class<?> pRootObjectClass, IDValue pRootObjectIDValue, List<RefDef> pRefDefPath,
			Class<?> pCurrentClass) {
		// Longer path: the id columns are sorted the same way here and in the nested select, so
		// the tuple and the select list line up. With a path [r0, r1] this gives "delete from X
		// where (a,b) in (select T2.a,T2.b from X T2 inner join Y T1 on (...) where T1.CLASSNAME
		// in (...) and ...)".
		if (pRefDefPath.size() > 1) {
			final StringBuilder lDeleteStmt = new StringBuilder();
			lDeleteStmt.append("delete from ").append(mModelMapper.getTableName(pCurrentClass)).append("\n");
			lDeleteStmt.append("where (");

			// Select id clause.
			List<PropDef> lIdProps = getSortedPropDefs(mModelMapper.getIDDef(pCurrentClass).getPropDefs());
			lDeleteStmt.append(StringUtils.join(lIdProps, ",", new ObjectTreeSetDeleter.PropToColumnName(mModelMapper, null)));

			lDeleteStmt.append(") in (\n");

			final QueryFragment lSelectQuery = buildSelectIDsStmt(pRootObjectClass, pRootObjectIDValue, pRefDefPath, pCurrentClass);
			lDeleteStmt.append(lSelectQuery.getStmt());

			lDeleteStmt.append(")");
			return new QueryFragment(lDeleteStmt.toString(), lSelectQuery.getBindings());
		} else if (pRefDefPath.size() == 1) {
			final StringBuilder lDeleteStmt = new StringBuilder();
			lDeleteStmt.append("delete from ").append(mModelMapper.getTableName(pCurrentClass)).append("\n");
			final Map<String, Object> lBindings = appendWhereRootObjectClause(lDeleteStmt, pRootObjectClass, pRootObjectIDValue,
					pRefDefPath.get(0), null);
			return new QueryFragment(lDeleteStmt.toString(), lBindings);
		} else {
			final StringBuilder lDeleteStmt = new StringBuilder();
			lDeleteStmt.append("delete from ").append(mModelMapper.getTableName(pCurrentClass)).append("\n");

			lDeleteStmt.append("where ");

			final List<PropDef> lIdPropDefs = getSortedPropDefs(mModelMapper.getIDDef(pRootObjectClass).getPropDefs());
			final List<PropDefMapping> lIdPropdDefsMapping = new ArrayList<>();
			for (PropDef lIdPropDef : lIdPropDefs) {
				final PropDefMapping lMapping = mModelMapper.getPropDefMapping(lIdPropDef.getOwnerClass(), lIdPropDef);
				lIdPropdDefsMapping.add(lMapping);
			}
			final Map<String, Object> lBindings = appendBindingToIDValue(lDeleteStmt, null, //
					lIdPropdDefsMapping, //
					pRootObjectIDValue);
			return new QueryFragment(lDeleteStmt.toString(), lBindings);
		}
	}

	/**
	 * Each mapping becomes "alias.col=:col", joined with " and "; the value is looked up in the id
	 * by the mapping's PropDef and converted for the database. The binding name is the column
	 * name, so a repeated column keeps one entry.
	 */
	private Map<String, Object> appendBindingToIDValue(StringBuilder pBuilder, final String pTableAlias,
			List<PropDefMapping> pPropDefMapping, final IDValue pIDValue) {
		final Map<String, Object> lBindings = new HashMap<>();
		pBuilder.append(StringUtils.join(pPropDefMapping, " and ", new Function<PropDefMapping, String>() {
			@Override
			public String apply(PropDefMapping pPropDefMapping) {
				final StringBuilder lStringBuilder = new StringBuilder();
				if (pTableAlias != null) {
					lStringBuilder.append(pTableAlias).append(".");
				}
				lStringBuilder.append(pPropDefMapping.getRepoColumnName());
				lStringBuilder.append("=:");
				lStringBuilder.append(pPropDefMapping.getRepoColumnName());

				// Binding creation
				final Object lRawValue = pIDValue.getIdPropValues().get(pPropDefMapping.getPropDef());
				lBindings.put(pPropDefMapping.getRepoColumnName(),
						pPropDefMapping.getConverter().convertToDB(lRawValue));
				return lStringBuilder.toString();
			}
		}));
		return lBindings;
	}

	/**
	 * Rows are limited to the reference's from class and its descendants, then its reference
	 * columns are bound to the root id; for a reference mapping each PropDef is the referenced id
	 * property, as finishRefDef also treats it.
	 */
	private Map<String, Object> appendWhereRootObjectClause(StringBuilder pStmtBuilder, //
			Class<?> pRootObjectClass, //
			IDValue pRootObjectIDValue, RefDef pRefDef, String pTableAlias) {
		pStmtBuilder.append("where ");
		appendClassNameRestriction(pStmtBuilder, pTableAlias, pRefDef.getFromClass());
		pStmtBuilder.append(" and ");

		// Add all the binding to the root obj id value.
		RefDefMapping lRefDefMapping = mModelMapper.getRefDefMapping(pRefDef.getFromClass(), pRefDef);
		return appendBindingToIDValue(pStmtBuilder, pTableAlias, //
				lRefDefMapping.getPropDefMappings(), //
				pRootObjectIDValue);
	}

	private List<PropDef> getSortedPropDefs(Set<PropDef> pPropDefs) {
		// Sorting by bean property name fixes the column order, which a Set does not give.
		final List<PropDef> lSorted = new ArrayList<>(pPropDefs);
		Collections.sort(lSorted, new ObjectTreeSetDeleter.PropDefComp());
		return lSorted;
	}

	private QueryFragment buildSelectIDsStmt(Class<?> pRootObjectClass, IDValue pRootObjectIDValue, List<RefDef> pRefDefPath,
			Class<?> pCurrentClass) {
		final StringBuilder lSelectStmt = new StringBuilder();

		List<PropDef> lIdProps = getSortedPropDefs(mModelMapper.getIDDef(pCurrentClass).getPropDefs());

		// The deleted table takes the highest index, e.g. a path of 3 puts it at T3 and the joins
		// step down to T1.
		int lToDeleteTableIdx = pRefDefPath.size();
		lSelectStmt.append("select ").append(StringUtils.join(lIdProps, ",", new ObjectTreeSetDeleter.PropToColumnName(mModelMapper, getAlias(lToDeleteTableIdx))))
				.append("\n");
		lSelectStmt.append("from ").append(mModelMapper.getTableName(pCurrentClass)).append(" ")
				.append(getAlias(lToDeleteTableIdx)).append("\n");

		// Walks the path from its end towards index 1; with size 3, i=2 joins T2 onto T3 and i=1
		// joins T1 onto T2, while index 0 is handled by the where clause.
		for (int i = pRefDefPath.size() - 1; i > 0; i--) {
			finishRefDef(lSelectStmt, pRefDefPath, i);
		}

		// The first reference's from class is the table joined last, at T1.
		final Map<String, Object> lBindings = appendWhereRootObjectClause(lSelectStmt, pRootObjectClass, pRootObjectIDValue,
				pRefDefPath.get(0), getAlias(1));

		return new QueryFragment(lSelectStmt.toString(), lBindings);
	}

	// We do not need ID binding for those join clauses.
	private void finishRefDef(final StringBuilder pSelectStmt, final List<RefDef> pRefDefPath, final int pIdx) {
		// Joins the reference's target table as T(pIdx) onto T(pIdx+1), which holds the
		// reference's from class.
		final RefDef lRefDef = pRefDefPath.get(pIdx);
		final String lFromTableAlias = getAlias(pIdx + 1);
		String lToTableName = mModelMapper.getTableName(lRefDef.getToClass());
		final String lToTableAlias = getAlias(pIdx);

		pSelectStmt.append("inner join ").append(lToTableName).append(" ").append(lToTableAlias).append("\n");
		RefDefMapping lRefDefMapping = mModelMapper.getRefDefMapping(lRefDef.getFromClass(), lRefDef);

		pSelectStmt.append("on (");

		pSelectStmt.append(StringUtils.join(lRefDefMapping.getPropDefMappings(), " and ",
				new Function<PropDefMapping, String>() {
					@Override
					public String apply(PropDefMapping pElement) {
						// Each reference column on the from side is matched to the column of the
						// referenced id property on the to side.
						PropDef lToPropDef = pElement.getPropDef();
						PropDefMapping lToPropDefMapping = mModelMapper.getPropDefMapping(lToPropDef.getOwnerClass(), lToPropDef);
						final StringBuilder lStringBuilder = new StringBuilder();
						lStringBuilder.append(lFromTableAlias).append(".").append(pElement.getRepoColumnName());
						lStringBuilder.append("=");
						lStringBuilder.append(lToTableAlias).append(".").append(lToPropDefMapping.getRepoColumnName());
						return lStringBuilder.toString();
					}
				}));

		pSelectStmt.append(" and ");
		appendClassNameRestriction(pSelectStmt, lFromTableAlias, lRefDef.getFromClass());

		pSelectStmt.append(")").append("\n");
	}

	private void appendClassNameRestriction(final StringBuilder pStmtBuilder, //
			String pTableAlias, Class<?> pFromClass) {
		if (pTableAlias != null) {
			pStmtBuilder.append(pTableAlias).append(".");
		}
		// Produces e.g. "T2.CLASSNAME in ('A', 'B')" from the simple names of the classes
		// getClassDescendants returns, with a comma only between entries.
		pStmtBuilder.append("CLASSNAME in (");
		final List<Class<?>> lDescendants = mModelMapper.getMetaModel().getClassDescendants(pFromClass);
		boolean first = true;
		for (Class<?> lDescendantClass : lDescendants) {
			if (first) {
				first = false;
			} else {
				pStmtBuilder.append(", ");
			}
			pStmtBuilder.append("'").append(lDescendantClass.getSimpleName()).append("'");
		}
		pStmtBuilder.append(")");
	}

	private String getAlias(int pTableIdx) {
		// For example 2 gives "T2".
		return new StringBuilder("T").append(pTableIdx).toString();
	}

}
