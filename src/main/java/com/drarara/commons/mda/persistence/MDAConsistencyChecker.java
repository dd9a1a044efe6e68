/*
 * Checks a database against the domain metadata and returns readable error messages. checkFull
 * runs checkClassNames, which looks in each root class table for CLASSNAME values that are not
 * simple names of that class's descendants. It then runs checkReferences, which renders a Groovy
 * SQL template for each reference definition and reads each returned row as a dangling,
 * missing-mandatory or wrong-class reference. Each of the two checks borrows one connection from
 * the DataSource and closes it in a finally block.
 */
package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.metadata.IDDef;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.metadata.RefDef.RefType;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.sql.ISQLRowMapper;
import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.util.groovy.GroovyEvaluatorService;
import com.drarara.commons.util.io.IOUtil;
import com.drarara.commons.util.lang.Appender;
import com.drarara.commons.util.lang.StringUtils;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public class MDAConsistencyChecker {

	/**
	 * Source of the connections; each public check takes one and closes it when done.
	 */
	private DataSource mDataSource;
	private IMDADomainMetadata mMetaData;
	private GroovyEvaluatorService groovyEvaluatorService;

	public MDAConsistencyChecker(DataSource pDataSource, IMDADomainMetadata pMetaData) {
		mMetaData = pMetaData;
		mDataSource = pDataSource;
		// Only buildCheckReferencesSql uses this evaluator, to turn the SQL template into text.
		this.groovyEvaluatorService = new GroovyEvaluatorService();
	}

	/**
	 * Returns true if one should check the consistency of this reference.
	 * 
	 * By default, checks all refs; to be overriden if needed.
	 * 
	 * @param pRefDef
	 * @return
	 */
	protected boolean isCheckingReference(RefDef pRefDef) {
		// Subclasses return false to leave a reference out of checkReferences; this default keeps
		// every one.
		return true;
	}

	public List<String> checkFull() {
		List<String> res = new ArrayList<String>();
		// Extends here
		res.addAll(this.checkClassNames());
		res.addAll(this.checkReferences());
		return res;
	}

	/**
	 * Checks that the CLASSNAME column of each root class table only holds
	 * names of that class's descendants
	 * 
	 * @return
	 */
	public Collection<? extends String> checkClassNames() {
		final List<String> errors = new ArrayList<String>();
		Connection connection = SQLUtils.getConnection(this.mDataSource);
		try {
			// iterate on tables where there are actually classnames of
			// descendants
			// to check
			Set<Class<?>> allClasses = this.mMetaData.getMetaModel().getManagedClasses();
			for (Class<?> currentClass : allClasses) {
				// Only classes with exactly one entry in their ascendant set, and no enums, are
				// checked, as the root tables that hold CLASSNAME for a hierarchy.
				if (this.mMetaData.getMetaModel().getClassAscendants(currentClass).size() == 1 && !currentClass.isEnum()) {
					final String tableName = this.mMetaData.getModelMapper().getTableName(currentClass);
					// Classes the model mapper gives no table name are skipped.
					if (tableName != null) {
						Set<String> expectedClassNames = new HashSet<String>();
						for (Class<?> descendantClass : this.mMetaData.getMetaModel().getClassDescendants(currentClass)) {
							expectedClassNames.add(descendantClass.getSimpleName());
						}
						// Builds a NOT IN list of quoted simple names, so descendants A and B give
						// "where CLASSNAME not in ('A', 'B')"; classes sharing a simple name
						// across packages cannot be told apart.
						String select = "select distinct CLASSNAME from " + tableName + " where CLASSNAME not in (" + StringUtils.join(this.mMetaData.getMetaModel().getClassDescendants(currentClass), ", ", new Appender<Class<?>>() {

							@Override
							public void append(Appendable appendable, Class<?> object) throws IOException {
								appendable.append("'").append(object.getSimpleName()).append("'");
							}
						}) + ")";
						// No bind parameters are used; each distinct unexpected value becomes one
						// message naming the table.
						errors.addAll(SQLUtils.queryListValue(connection, select, Collections.<String, Object> emptyMap(), new ISQLRowMapper<String>() {
							@Override
							public String mapRow(SQLResultSet pRs) {
								return "Unexpected CLASSNAME value '" + pRs.getObject(1) + "' in table " + tableName;
							}
						}));
					}
				}
			}
		} finally {
			// Closing here releases the connection even when a query fails part way.
			SQLUtils.close(connection);
		}
		return errors;
	}

	/**
	 * Maps each ID property of the IDDef to its column mapping on the IDDef's owner class, in the
	 * order getPropDefs yields them.
	 */
	private List<PropDefMapping> idPropsMapping(IDDef idDef) {
		Collection<PropDef> idProps = new ArrayList<PropDef>(idDef.getPropDefs());
		List<PropDefMapping> mappings = new ArrayList<PropDefMapping>();
		for (PropDef idProp : idProps) {
			mappings.add(this.mMetaData.getModelMapper().getPropDefMapping(idDef.getOwnerClass(), idProp));
		}
		return mappings;
	}

	/**
	 * Checks that values of foreign keys are pointing to valid rows.
	 * 
	 * @return
	 */
	public List<String> checkReferences() {
		final List<String> errors = new ArrayList<String>();
		Collection<RefDef> refDefs = this.mMetaData.getMetaModel().getRefDefs().values();
		// One connection serves every reference check in the loop.
		Connection connection = SQLUtils.getConnection(this.mDataSource);
		try {
			for (RefDef refDef : refDefs) {
				if (this.isCheckingReference(refDef)) {
					errors.addAll(checkReference(connection, refDef));
				}
			}
		} finally {
			SQLUtils.close(connection);
		}
		return errors;
	}

	private List<String> checkReference(Connection connection, RefDef refDef) {
		final List<String> errors = new ArrayList<String>();
		boolean editionFrom = false;
		boolean editionTo = false;
		// Either side being editioned sets useEditions for the template and makes each row carry
		// BRANCHID and EDITIONID.
		if (mMetaData.getMetaModel().isClassEditioned(refDef.getFromClass())) {
			editionFrom = true;
		}
		if (mMetaData.getMetaModel().isClassEditioned(refDef.getToClass())) {
			editionTo = true;
		}

		RefDefMapping refMapping = this.mMetaData.getModelMapper().getRefDefMapping(refDef.getFromClass(), refDef);
		IDDef idDef = this.mMetaData.getModelMapper().getIDDef(refDef.getFromClass());
		List<PropDefMapping> idPropsMapping = idPropsMapping(idDef);
		IDDef refidDef = this.mMetaData.getModelMapper().getIDDef(refDef.getToClass());
		List<PropDefMapping> refidPropsMapping = idPropsMapping(refidDef);

		List<PropDefMapping> propDefMappings = refMapping.getPropDefMappings();

		// Keys are referencing columns, values the matching columns in the referenced table, found
		// by looking the same PropDef up on the target class; being a HashMap, its iteration order
		// is not that of propDefMappings.
		Map<String, String> joinMap = new HashMap<String, String>();

		for (int i = 0; i < propDefMappings.size(); i++) {
			PropDefMapping propDefMapping = propDefMappings.get(i);
			String referencingCol = propDefMapping.getRepoColumnName();
			String referencedCol = this.mMetaData.getModelMapper().getPropDefMapping(refDef.getToClass(), propDefMapping.getPropDef()).getRepoColumnName();
			joinMap.put(referencingCol, referencedCol);

		}
		String referencingTable = this.mMetaData.getModelMapper().getTableName(refDef.getFromClass());
		String referencedTable = this.mMetaData.getModelMapper().getTableName(refDef.getToClass());

		// Ownership and mandatory reference types turn an all-null reference into an error.
		boolean mandatoryRef = refDef.getType() == RefType.OWNERSHIP_PROP || refDef.getType() == RefType.OWNERSHIP_REF || refDef.getType() == RefType.MANDATORY_PROP
				|| refDef.getType() == RefType.MANDATORY_REF;

		String sql = buildCheckReferencesSql(refDef, editionFrom, editionTo, refMapping, idPropsMapping, refidPropsMapping, joinMap, referencingTable, referencedTable, mandatoryRef);

		SQLStmt stmt = new SQLStmt(connection, sql);
		SQLResultSet rs = stmt.executeQuery();
		// The header with the generated SQL is added once, before the first failing row; a
		// reference whose query returns no rows adds nothing.
		boolean first = true;
		while (rs.next()) {
			if (first) {
				first = false;
				errors.add("Errors on Reference " + refDef.getRefName() + " using sql:\n" + sql);
			}
			// Both flags start true and drop to false once any column is non-null, so a composite
			// reference counts as null only when every part is null.
			boolean nullRefingRefed = true;// the refing represents a null value
											// in referenced table
			boolean nullRefed = true;// the refing is not null but represents a
										// null value in referenced table
			List<Object> referencingReferencedID = new ArrayList<Object>();
			List<Object> referencedID = new ArrayList<Object>();

			for (int i = 0; i < propDefMappings.size(); i++) {
				PropDefMapping propDefMapping = propDefMappings.get(i);
				// Columns are read by suffix index REFING_REFED_ID0, REFED_ID0 and so on, aligned
				// with propDefMappings, and both values are converted with the referencing side's
				// mapping.
				Object refingRefedVal = ConversionUtil.convertFromDB(propDefMapping, rs.getObject("REFING_REFED_ID" + i));
				referencingReferencedID.add(refingRefedVal);
				if (refingRefedVal != null) {
					nullRefingRefed = false;
				}

				Object refedVal = ConversionUtil.convertFromDB(propDefMapping, rs.getObject("REFED_ID" + i));
				referencedID.add(refedVal);
				if (refedVal != null) {
					nullRefed = false;
				}
			}

			List<Object> fromID = new ArrayList<Object>();

			IDDef fromIDDef = this.mMetaData.getModelMapper().getIDDef(refDef.getFromClass());
			int i = 0;
			// The referencing row's ID parts come from REFING_ID0 upward in getPropDefs order.
			for (PropDef propdef : fromIDDef.getPropDefs()) {
				PropDefMapping propMap = this.mMetaData.getModelMapper().getPropDefMapping(refDef.getFromClass(), propdef);
				Object idVal = ConversionUtil.convertFromDB(propMap, rs.getObject("REFING_ID" + i));
				fromID.add(idVal);
				i++;
			}
			String actualReferencedClass = (String) rs.getObject("REFED_CLASS");
			String refedClassValid = (String) rs.getObject("REFED_CLASS_VALID");

			String editionInfo = null;
			if (editionFrom || editionTo) {
				// For example BRANCHID 3 and EDITIONID 12 give "3.12".
				editionInfo = String.valueOf(rs.getObject("BRANCHID")) + "." + String.valueOf(rs.getObject("EDITIONID"));
			}

			// Stays null when REFED_CLASS_VALID is null; otherwise only the exact string OK counts
			// as valid.
			Boolean referencedClassValid = null;
			if (refedClassValid != null) {
				referencedClassValid = refedClassValid.equals("OK");
			}

			String editionPrefix = "";
			if (editionInfo != null) {
				editionPrefix = "In Edition " + editionInfo + " ";
			}
			// For example a REFING_CLASS of Order with id 42 in edition 3.12 gives a tab, then "In
			// Edition 3.12 Order for id=[42] ".
			String prefix = "\t" + editionPrefix + rs.getObject("REFING_CLASS") + " for id=" + fromID.toString() + " ";
			// The three checks are independent, so one row can yield more than one message.
			if (mandatoryRef && nullRefingRefed) {
				errors.add(prefix + "is mandatory but null");
			}
			if (!nullRefingRefed && nullRefed) {
				errors.add(prefix + "references a missing " + refDef.getBeanToRefName() + " " + referencingReferencedID.toString());
			}

			// The class check applies only when some part of the referenced ID is present.
			if (!nullRefed && !referencedClassValid) {
				errors.add(prefix + "references a object " + referencingReferencedID.toString() + " with invalid class " + actualReferencedClass);
			}
		}
		rs.close();
		stmt.close();
		return errors;
	}

	private String buildCheckReferencesSql(RefDef refDef, boolean editionFrom, boolean editionTo, RefDefMapping refMapping, List<PropDefMapping> idPropsMapping, List<PropDefMapping> refidPropsMapping,
			Map<String, String> joinMap, String referencingTable, String referencedTable, boolean mandatoryRef) {
		// Each key becomes a variable visible to the Groovy template.
		Map<String, Object> binding = new HashMap<String, Object>();
		binding.put("refDef", refDef);
		binding.put("refMapping", refMapping);
		binding.put("idPropsMapping", idPropsMapping);
		binding.put("refidPropsMapping", refidPropsMapping);
		binding.put("joinMap", joinMap);
		boolean useEditions = editionFrom || editionTo;
		binding.put("useEditions", useEditions);
		binding.put("editionsQuery", getEditionsQuery());
		binding.put("referencingTable", referencingTable);
		binding.put("referencedTable", referencedTable);
		binding.put("refingClasses", this.mMetaData.getMetaModel().getClassDescendants(refDef.getFromClass()));
		binding.put("refedClasses", this.mMetaData.getMetaModel().getClassDescendants(refDef.getToClass()));
		binding.put("mandatoryRef", mandatoryRef);

		// The template is read from the classpath, relative to this class, on every call.
		String tpl = IOUtil.getResourceAsString(MDAConsistencyChecker.class, "consistency/check_references.sql");

		return this.groovyEvaluatorService.evaluateString(tpl, binding);
	}

	/**
	 * Overridable; lists model UUID, branch ID and edition ID for each edition by joining editions
	 * to their branches.
	 */
	protected String getEditionsQuery() {
		return "select MB.O_ROOTMODEL MODELUUID, MB.BRANCHID BRANCHID, ME.EDITIONID EDITIONID from MTA_MODEL_EDITION ME inner join  MTA_MODEL_BRANCH MB on (ME.O_MODELBRANCH = MB.UUID)";
	}

}
