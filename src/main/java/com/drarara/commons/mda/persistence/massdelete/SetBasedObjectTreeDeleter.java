/*
 * Deletes everything below a root object with one SQL DELETE per reference path, without loading
 * any objects. Recursion starts at the root class and follows the to-children references of the
 * current class and all its descendants, adding one RefDef to the path at each step. Each path is
 * deleted only after all longer paths that extend it, so child rows go before their parents.
 * MassDeleteSqlBuilder turns the root ID, the path and the current class into a statement, and the
 * row counts from the template are summed.
 */
package com.drarara.commons.mda.persistence.massdelete;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.xml.MetaModelHelper;
import com.drarara.commons.mda.persistence.query.QueryFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * {@link ObjectTreeDeleter} implementation that does not perform a
 * tree traversal in memory.
 * 
 * It will simulate an in-memory tree traversal by deleting all
 * the graph from the leaf to the root. 
 * 
 */
public class SetBasedObjectTreeDeleter implements ObjectTreeDeleter {

	private final static Logger sLogger = LoggerFactory.getLogger(SetBasedObjectTreeDeleter.class);
	
	private final MassDeleteSqlBuilder massDeleteSqlBuilder;
	private final MetaModel metaModel;
	private final NamedParameterJdbcTemplate jdbcTemplate;

	public SetBasedObjectTreeDeleter(final MetaModel metaModel, final MassDeleteSqlBuilder massDeleteSqlBuilder, final NamedParameterJdbcTemplate jdbcTemplate) {
		this.metaModel = metaModel;
		this.massDeleteSqlBuilder = massDeleteSqlBuilder;
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public int deleteObjectTree(final Class<?> pRootObjectClass, final IDValue pRootObjectIDValue, final boolean pDeleteRootObject) {

		final List<RefDef> refDefs = new ArrayList<>();
		final long start = System.currentTimeMillis();
		sLogger.debug("Deleting {}({}) pDeleteRootObject={}", pRootObjectClass.getSimpleName(), pRootObjectIDValue, pDeleteRootObject);
		// The public entry starts with an empty path and the root class as the current class.
		final int deleted = deleteObjectTree(pRootObjectClass, pRootObjectIDValue, refDefs, pRootObjectClass, pDeleteRootObject);
		sLogger.debug("Deleted a total of {} records in {}ms", deleted, System.currentTimeMillis() - start);
		
		return deleted;
	}

	private int deleteObjectTree(final Class<?> pRootObjectClass, final IDValue pRootObjectIDValue, final List<RefDef> pRefDefPath, final Class<?> pCurrentClass,
			final boolean pDeleteRootObject) {

		int deleted = 0;
		
		// Collect all RefDef from the class and its descendants
		final Set<RefDef> allPossibleToChildRefDefs = new HashSet<>();
		// References of the subclasses are gathered as well, so rows of a subclass type that have
		// their own children are still reached.
		final List<Class<?>> classDescendants = metaModel.getClassDescendants(pCurrentClass);
		for (final Class<?> descendant: classDescendants) {
			// The set drops a RefDef that several descendants report, so each path is deleted only
			// once.
			allPossibleToChildRefDefs.addAll(metaModel.getToChildrenRefDefs(descendant));
		}
		
		final List<RefDef> sortedToChildRefDefs = new ArrayList<>(allPossibleToChildRefDefs);
		// Sorting with OwnedRefDefComp fixes the order of sibling deletes, instead of leaving it
		// to the HashSet order.
		Collections.sort(sortedToChildRefDefs, new MetaModelHelper.OwnedRefDefComp());
		
		for (final RefDef refDefToChild : sortedToChildRefDefs) {
			final ArrayList<RefDef> pathForChild = new ArrayList<>(pRefDefPath);
			pathForChild.add(refDefToChild);
			// The child side of the reference becomes the current class for the deeper path.
			deleted += deleteObjectTree(pRootObjectClass, pRootObjectIDValue, pathForChild, refDefToChild.getFromClass(), pDeleteRootObject);
		}
		// An empty path stands for the root row itself. Example: root A has reference r1 to B, and
		// B has r2 to C. The deletes run for [r1,r2] on C, then [r1] on B, and then [] on A only
		// when pDeleteRootObject is true.
		if (!pRefDefPath.isEmpty() || pDeleteRootObject) {
			deleted += doDelete(pRootObjectClass, pRootObjectIDValue, pRefDefPath, pCurrentClass);
		}
		
		return deleted;
	}

	private int doDelete(final Class<?> pRootObjectClass, final IDValue pRootObjectIDValue, final List<RefDef> pRefDefPath, final Class<?> pCurrentClass) {
		sLogger.debug("Delete {} ({}) path {}", pRootObjectClass.getSimpleName(), pRootObjectIDValue, pRefDefPath);
		
		final QueryFragment deleteQuery = massDeleteSqlBuilder.buildDeleteChildrenByRefDefPathQuery(pRootObjectClass, pRootObjectIDValue, pRefDefPath, pCurrentClass);
		sLogger.trace("Execute {}", deleteQuery);
		final int deleted = jdbcTemplate.update(deleteQuery.getStmt(), deleteQuery.getBindings());
		sLogger.debug("{} records deleted ", deleted);
		return deleted;
	}
}
