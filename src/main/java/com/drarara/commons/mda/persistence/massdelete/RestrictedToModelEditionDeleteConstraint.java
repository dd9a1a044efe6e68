/*
 * Adds branch and edition equality conditions to a DELETE statement built for the target class. It
 * first finds the real column names among the class's property mappings by case-insensitive match.
 * It then binds the two IDs under fixed lowercase parameter names. Finally it hands the extended
 * statement to the interface's default applyTo.
 */
package com.drarara.commons.mda.persistence.massdelete;

import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.query.QueryFragment;

import java.util.Collection;
import java.util.Map;

/**
 * Constraint to add BRANCHID and EDITIONID to the DELETE query.
 * In this implementation, BRANCHID and EDITIONID columns are matched case insensitively.
 */
class RestrictedToModelEditionDeleteConstraint implements DeleteConstraint {

	private static final String BRANCH_ID_COLUMN_NAME_LOWER_CASE = "branchid";
	private static final String EDITION_ID_COLUMN_NAME_LOWER_CASE = "editionid";
	
	private final long branchId;
	private final long editionId;
	
	RestrictedToModelEditionDeleteConstraint(final long branchId, final long editionId) {
		this.branchId = branchId;
		this.editionId = editionId;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public QueryFragment applyTo(StringBuilder deleteStatement, Map<String, Object> bindings, Class<?> targetClass, ModelMapper modelMapper) {

		final Collection<PropDefMapping> allMappings = modelMapper.getAllPropDefMappings(targetClass);
		
		String branchIdColumnName = null;
		String editionIdColumnName = null;
		
		// Stop as soon as both columns are found
		for (PropDefMapping mapping: allMappings) {
			// A mapping that matches neither name is skipped, and the name is kept with its mapped
			// case, so a column mapped as BranchId is written as BranchId.
			if (BRANCH_ID_COLUMN_NAME_LOWER_CASE.equalsIgnoreCase(mapping.getRepoColumnName())) {
				branchIdColumnName = mapping.getRepoColumnName();
			} else if (EDITION_ID_COLUMN_NAME_LOWER_CASE.equalsIgnoreCase(mapping.getRepoColumnName())) {
				editionIdColumnName = mapping.getRepoColumnName();
			}
			if (branchIdColumnName != null && editionIdColumnName != null) {
				break;
			}
		}
		
		// Each condition is appended with a leading and, so the statement passed in must already
		// end in a WHERE condition such as the ID match.
		final StringBuilder statementWithCondition = deleteStatement
				.append(" and ")
				.append(branchIdColumnName).append("=:").append(BRANCH_ID_COLUMN_NAME_LOWER_CASE)
				.append(" and ")
				.append(editionIdColumnName).append("=:").append(EDITION_ID_COLUMN_NAME_LOWER_CASE);
		// These keys match the :branchid and :editionid placeholders written above, and Map.put
		// replaces any earlier binding of the same name.
		bindings.put(BRANCH_ID_COLUMN_NAME_LOWER_CASE, branchId);
		bindings.put(EDITION_ID_COLUMN_NAME_LOWER_CASE, editionId);
		
		return DeleteConstraint.super.applyTo(statementWithCondition, bindings, targetClass, modelMapper);
	}
}
