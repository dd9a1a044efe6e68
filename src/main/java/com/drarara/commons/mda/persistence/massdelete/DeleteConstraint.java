/*
 * Hook through which MassDeleteSqlBuilder turns a delete statement and its bindings into a
 * QueryFragment. The default method wraps them unchanged, and the nested no-op singleton relies
 * only on that default.
 */
package com.drarara.commons.mda.persistence.massdelete;

import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.query.QueryFragment;

import java.util.Map;

interface DeleteConstraint {

	/**
	 * An implementation can override this to change the text or the bindings per target class; the
	 * default ignores targetClass and modelMapper.
	 */
	default QueryFragment applyTo(StringBuilder deleteStatement, Map<String, Object> bindings, Class<?> targetClass, ModelMapper modelMapper) {
		return new QueryFragment(deleteStatement.toString(), bindings);
	}

	public static final class NoOpDeleteConstraint implements DeleteConstraint {

		private static final NoOpDeleteConstraint INSTANCE = new NoOpDeleteConstraint();

		private NoOpDeleteConstraint() {
		}

		static DeleteConstraint getInstance() {
			return INSTANCE;
		}
	}

}
