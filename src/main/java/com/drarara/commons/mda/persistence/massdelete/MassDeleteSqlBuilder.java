/*
 * Builds SQL fragments that delete an object, or the objects pointing to it directly or through a
 * chain of references, using table and column names from ModelMapper. Each public builder writes
 * statement text into a StringBuilder, collects named-parameter bindings keyed by column name, and
 * returns a QueryFragment. The delete builders pass the text and bindings through the
 * DeleteConstraint given at construction. Multi-step paths become a delete whose ID tuple is
 * matched against a subquery of aliased inner joins from buildSelectIDsStmt.
 * DeletedObjectHandleRowMapper turns rows from the children select back into object handles.
 */
package com.drarara.commons.mda.persistence.massdelete;

import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.persistence.ConversionUtil;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.mda.persistence.query.QueryFragment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.springframework.jdbc.core.RowMapper;

public class MassDeleteSqlBuilder {
	
	/**
	 * Maps a PropDef to its repository column, with the mapping looked up under the property's
	 * owner class. With an alias the column is prefixed, so alias T2 and column ID give "T2.ID".
	 * The shared builder is cleared before each use, so one instance serves a whole stream.
	 */
	private static class PropToColumnName implements Function<PropDef, String> {
		private final ModelMapper modelMapper;
		private final String tableAlias;
		private final StringBuilder builder = new StringBuilder();

		PropToColumnName(ModelMapper modelMapper) {
			this(modelMapper, null);
		}

		PropToColumnName(ModelMapper modelMapper, @Nullable String tableAlias) {
			this.modelMapper = modelMapper;
			this.tableAlias = tableAlias;
		}

		@Override
		public String apply(PropDef pElement) {
			PropDefMapping mapping = modelMapper.getPropDefMapping(pElement.getOwnerClass(), pElement);
			if (tableAlias != null) {
				builder.setLength(0);
				builder.append(tableAlias);
				builder.append(".");
				builder.append(mapping.getRepoColumnName());
				return builder.toString();
			} else {
				return mapping.getRepoColumnName();
			}
		}
	}
	
	/**
	 * Rebuilds an object handle from a row carrying the class's ID columns under their bare names,
	 * as produced by buildSelectChildrenObjectHandleByRefDefQuery for the same class. Values are
	 * read by column name, so column order in the row does not matter.
	 */
	public static class DeletedObjectHandleRowMapper implements RowMapper<MdaObjectHandle> {
		private final ModelMapper modelMapper;
		private final Class<?> objectClass;

		public DeletedObjectHandleRowMapper(ModelMapper modelMapper, Class<?> objectClass) {
			this.modelMapper = modelMapper;
			this.objectClass = objectClass;
		}

		@Override
		public MdaObjectHandle mapRow(ResultSet rs, int rowNum) throws SQLException {
			List<PropDef> childIdProps = getSortedPropDefs(modelMapper.getIDDef(objectClass).getPropDefs());
			// The LinkedHashMap keeps the sorted ID order in the IDValue's map.
			Map<PropDef, Object> idValues = new LinkedHashMap<>();
			for (PropDef idProp : childIdProps) {
				PropDefMapping propDefMapping = modelMapper.getPropDefMapping(objectClass, idProp);
				// Each raw JDBC value is converted with ConversionUtil for that property's mapping
				// before it is stored.
				Object val = ConversionUtil.convertFromDB(propDefMapping, rs.getObject(propDefMapping.getRepoColumnName()));
				idValues.put(idProp, val);
			}
			IDValue idValue = new IDValue(idValues);
			return new MdaObjectHandle(objectClass, idValue);
		}
	}

	
	private final ModelMapper modelMapper;
	/**
	 * Applied to every delete statement this class returns, including the zero-length path case;
	 * the children select is returned without it.
	 */
	private final DeleteConstraint deleteConstraint;

	/**
	 * Defaults to the no-op constraint, whose applyTo returns the statement and bindings
	 * unchanged.
	 */
	public MassDeleteSqlBuilder(ModelMapper modelMapper) {
		this(modelMapper, DeleteConstraint.NoOpDeleteConstraint.getInstance());
	}

	public MassDeleteSqlBuilder(ModelMapper modelMapper, DeleteConstraint deleteConstraint) {
		this.modelMapper = modelMapper;
		this.deleteConstraint = deleteConstraint;
	}

	/**
	 * For ID props A and B this produces "delete from <table>\nwhere A=:A and B=:B", with bindings
	 * A and B holding the converted ID values. The props are sorted first, so the predicate order
	 * is the same on every call.
	 */
	public QueryFragment buildDeleteObjectQuery(Class<?> objectClass, IDValue objectIDValue) {
		StringBuilder deleteStmt = new StringBuilder();
		deleteStmt.append("delete from ").append(this.modelMapper.getTableName(objectClass)).append("\n");
		deleteStmt.append("where ");

		List<PropDef> idPropDefs = getSortedPropDefs(this.modelMapper.getIDDef(objectClass).getPropDefs());
		// Mappings are fetched under each prop's owner class rather than under objectClass.
		List<PropDefMapping> propDefMappings = idPropDefs.stream()
				.map(idPropDef -> modelMapper.getPropDefMapping(idPropDef.getOwnerClass(), idPropDef))
				.collect(Collectors.toList());

		Map<String, Object> bindings = appendBindingToIDValue(deleteStmt, null, propDefMappings, objectIDValue);
		return this.deleteConstraint.applyTo(deleteStmt, bindings, objectClass, this.modelMapper);
	}

	/**
	 * Children are the from side of the reference. The select lists the child's sorted ID columns
	 * from the child table. It keeps rows whose CLASSNAME is among the child class's descendants
	 * and whose reference columns equal the parent's ID values. No alias is used.
	 */
	public QueryFragment buildSelectChildrenObjectHandleByRefDefQuery(Class<?> parentObjectClass, IDValue parentObjectIDValue, RefDef toChildrenRefDef) {
		Class<?> childrenClass = toChildrenRefDef.getFromClass();

		String idPropColumns = getSortedPropDefs(this.modelMapper.getIDDef(childrenClass).getPropDefs()).stream()
				.map(idProp -> this.modelMapper.getPropDefMapping(childrenClass, idProp).getRepoColumnName())
				.collect(Collectors.joining(", "));

		StringBuilder selectStmt = new StringBuilder();
		selectStmt.append("select ").append(idPropColumns).append("\n")
				.append("from ").append(this.modelMapper.getTableName(childrenClass)).append("\n");

		Map<String, Object> bindings = appendWhereRootObjectClause(selectStmt, parentObjectClass, parentObjectIDValue, toChildrenRefDef, null);
		return new QueryFragment(selectStmt.toString(), bindings);
	}

	/**
	 * Uses the same where clause as the children select, but deletes the matching rows directly
	 * from the reference's from-class table.
	 */
	public QueryFragment buildDeleteChildrenByRefDefQuery(Class<?> parentObjectClass, IDValue parentObjectIDValue, RefDef toChildrenRefDef) {
		StringBuilder deleteStmt = new StringBuilder();
		deleteStmt.append("delete from ").append(this.modelMapper.getTableName(toChildrenRefDef.getFromClass())).append("\n");
		Map<String, Object> bindings = appendWhereRootObjectClause(deleteStmt, parentObjectClass, parentObjectIDValue, toChildrenRefDef, null);
		return this.deleteConstraint.applyTo(deleteStmt, bindings, toChildrenRefDef.getFromClass(), this.modelMapper);
	}

	/**
	 * Picks its shape by path length. With several references it deletes the rows whose ID tuple
	 * is in the joined subquery; with one it filters the current table directly on the reference
	 * columns. With none it deletes one object, using rootObjectIDValue as currentClass's ID.
	 * Entry 0 is the reference whose target is the root, and the last entry's from class is
	 * treated as currentClass's table.
	 */
	public QueryFragment buildDeleteChildrenByRefDefPathQuery(Class<?> rootObjectClass, IDValue rootObjectIDValue, List<RefDef> refDefPath, Class<?> currentClass) {
		if (refDefPath.size() > 1) {
			StringBuilder deleteStmt = new StringBuilder();
			deleteStmt.append("delete from ").append(this.modelMapper.getTableName(currentClass)).append("\n");
			deleteStmt.append("where (");
			// These unaliased columns must line up one for one with the aliased select list of
			// buildSelectIDsStmt; both come from the same sorted ID props of currentClass.
			List<PropDef> idProps = getSortedPropDefs(this.modelMapper.getIDDef(currentClass).getPropDefs());
			deleteStmt.append(idProps.stream()
					.map(new PropToColumnName(this.modelMapper))
					.collect(Collectors.joining(", ")));
			deleteStmt.append(") in (\n");

			// Only the subquery carries bindings, all from its root where clause.
			QueryFragment selectQuery = buildSelectIDsStmt(rootObjectClass, rootObjectIDValue, refDefPath, currentClass);
			deleteStmt.append(selectQuery.getStmt());
			deleteStmt.append(")");

			return this.deleteConstraint.applyTo(deleteStmt, selectQuery.getBindings(), currentClass, this.modelMapper);
		} else if (refDefPath.size() == 1) {
			RefDef refDef = refDefPath.get(0);
			StringBuilder deleteStmt = new StringBuilder();
			deleteStmt.append("delete from ").append(this.modelMapper.getTableName(currentClass)).append("\n");
			Map<String, Object> bindings = appendWhereRootObjectClause(deleteStmt, rootObjectClass, rootObjectIDValue, refDef, null);
			return this.deleteConstraint.applyTo(deleteStmt, bindings, currentClass, this.modelMapper);
		} else {
			return buildDeleteObjectQuery(currentClass, rootObjectIDValue);
		}
	}

	/**
	 * Writes one "col=:col" term per mapping, joined by " and ". Each column name is bound to the
	 * ID value found under the mapping's PropDef, after convertToDB. The alias prefixes only the
	 * column, never the parameter, so "T1.REF_ID=:REF_ID" binds key REF_ID. Two mappings with the
	 * same column name share one key, and the later value wins.
	 */
	private Map<String, Object> appendBindingToIDValue(StringBuilder pBuilder, String pTableAlias, List<PropDefMapping> pPropDefMappings, IDValue pIDValue) {
		Map<String, Object> bindings = new HashMap<>();
		pBuilder.append(
				pPropDefMappings.stream()
				.map(pPropDefMapping -> {
					StringBuilder stringBuilder = new StringBuilder();
					if (pTableAlias != null) {
						stringBuilder.append(pTableAlias).append(".");
					}
					stringBuilder.append(pPropDefMapping.getRepoColumnName());
					stringBuilder.append("=");
					stringBuilder.append(":");
					stringBuilder.append(pPropDefMapping.getRepoColumnName());

					// For reference mappings the PropDef is the referenced side's property, so the
					// parent or root ID value is looked up by its own ID PropDef.
					Object rawValue = pIDValue.getIdPropValues().get(pPropDefMapping.getPropDef());
					bindings.put(pPropDefMapping.getRepoColumnName(), pPropDefMapping.getConverter().convertToDB(rawValue));
					return stringBuilder.toString();
				})
				.collect(Collectors.joining(" and ")));
		return bindings;
	}

	/**
	 * Writes "where ", the CLASSNAME restriction for the reference's from class, then the
	 * reference column equalities bound to the root ID. An alias, when given, prefixes both parts.
	 */
	private Map<String, Object> appendWhereRootObjectClause(StringBuilder pStmtBuilder, Class<?> pRootObjectClass,
			IDValue pRootObjectIDValue, RefDef pRefDef, String pTableAlias) {
		pStmtBuilder.append("where ");
		appendClassNameRestriction(pStmtBuilder, pTableAlias, pRefDef.getFromClass());
		pStmtBuilder.append(" and ");
		RefDefMapping refDefMapping = this.modelMapper.getRefDefMapping(pRefDef.getFromClass(), pRefDef);
		return appendBindingToIDValue(pStmtBuilder, pTableAlias, refDefMapping.getPropDefMappings(), pRootObjectIDValue);
	}

	/**
	 * Natural ordering of PropDef gives a fixed column order, which the select lists, the IN tuple
	 * and the row mapper all rely on.
	 */
	private static List<PropDef> getSortedPropDefs(Set<PropDef> pPropDefs) {
		return pPropDefs.stream().sorted().collect(Collectors.toList());
	}

	/**
	 * Builds the subquery for paths of two or more references. For a path of n references the
	 * table being deleted gets alias T<n>. Entry 0 is never joined; it becomes the where clause on
	 * T1. For n=2 and current class C: select the T2 ids from C T2, join entry 1's target as T1,
	 * then filter on T1's CLASSNAME and on T1's reference columns equal to the root ID.
	 */
	private QueryFragment buildSelectIDsStmt(Class<?> pRootObjectClass, IDValue pRootObjectIDValue,
			List<RefDef> pRefDefPath, Class<?> pCurrentClass) {
		StringBuilder selectStmt = new StringBuilder();
		List<PropDef> idProps = getSortedPropDefs(this.modelMapper.getIDDef(pCurrentClass).getPropDefs());

		int toDeleteTableIdx = pRefDefPath.size();

		selectStmt.append("select ")
		.append(idProps.stream()
				.map(new PropToColumnName(this.modelMapper, getAlias(toDeleteTableIdx)))
				.collect(Collectors.joining(", ")))
		.append("\n");


		selectStmt.append("from ").append(this.modelMapper.getTableName(pCurrentClass)).append(" ").append(getAlias(toDeleteTableIdx)).append("\n");

		// Walk the path backwards, joining each table (alias T<i+1>) to the table it references (alias T<i>)
		for(int i = pRefDefPath.size() - 1 ; i > 0 ; --i) {
			// The loop stops before index 0 because the root table never appears; the first
			// reference is matched against the bound root ID values instead.
			RefDef refDef = pRefDefPath.get(i);
			String fromTableAlias = getAlias(i+1);
			String toTableName = this.modelMapper.getTableName(refDef.getToClass());
			String toTableAlias = getAlias(i);
			selectStmt.append("inner join ").append(toTableName).append(" ").append(toTableAlias).append("\n");

			RefDefMapping refDefMapping = this.modelMapper.getRefDefMapping(refDef.getFromClass(), refDef);
			selectStmt.append("on (");
			selectStmt.append(refDefMapping.getPropDefMappings().stream()
					.map(pElement -> {
						// Each join term pairs the referencing column on the from alias with the
						// referenced property's own column on the to alias, looked up under that
						// property's owner class.
						PropDef toPropDef = pElement.getPropDef();
						PropDefMapping toPropDefMapping = modelMapper.getPropDefMapping(toPropDef.getOwnerClass(), toPropDef);
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append(fromTableAlias);
						stringBuilder.append(".");
						stringBuilder.append(pElement.getRepoColumnName());
						stringBuilder.append("=");
						stringBuilder.append(toTableAlias);
						stringBuilder.append(".");
						stringBuilder.append(toPropDefMapping.getRepoColumnName());
						return stringBuilder.toString();
					})
					.collect(Collectors.joining(" and ")));
			// Each joined step also limits the from table to descendants of the reference's from
			// class, as in "on (T2.B_ID=T1.ID and T2.CLASSNAME in ('C'))".
			selectStmt.append(" and ");
			appendClassNameRestriction(selectStmt, fromTableAlias, refDef.getFromClass());

			selectStmt.append(")").append("\n");
		}

		Map<String, Object> bindings = appendWhereRootObjectClause(selectStmt, pRootObjectClass, pRootObjectIDValue, pRefDefPath.get(0), getAlias(1));
		return new QueryFragment(selectStmt.toString(), bindings);
	}

	/**
	 * Emits, for example, "T1.CLASSNAME in ('B', 'C')" from the simple names of the classes the
	 * metamodel returns as descendants. The names are inlined as quoted literals rather than
	 * bound, and an empty list yields "in ()".
	 */
	private void appendClassNameRestriction(StringBuilder pStmtBuilder, String pTableAlias, Class<?> pFromClass) {
		if (pTableAlias != null) {
			pStmtBuilder.append(pTableAlias).append(".");
		}
		pStmtBuilder.append("CLASSNAME in (");
		List<Class<?>> descendants = this.modelMapper.getMetaModel().getClassDescendants(pFromClass);
		boolean first = true;
		for (Class<?> descendantClass : descendants) {
			if (first) {
				first = false;
			} else {
				pStmtBuilder.append(", ");
			}
			pStmtBuilder.append("'").append(descendantClass.getSimpleName()).append("'");
		}
		pStmtBuilder.append(")");
	}

	/**
	 * T1 is the table nearest the root, and T<n> is the table being deleted.
	 */
	private String getAlias(int pTableIdx) {
		return "T" + pTableIdx;
	}
}
