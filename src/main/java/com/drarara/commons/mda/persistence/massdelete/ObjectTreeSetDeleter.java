package com.drarara.commons.mda.persistence.massdelete;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.xml.MetaModelHelper;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.util.function.Function;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to perform a persistent reference tree delete. The deletion process
 * is set based :
 * 
 * <code>
 * DELETE FROM M where (mID) in (
 *   select M.mID 
 *   from M
 *   inner join N on M.mNofNID = N.nID
 *   inner join P on N.nPObjID=P.pID and N.nPID=P.refID
 *   where P.pNofMID = ?pNofMID
 *  )
 * </code>
 * 
 * To handle MofNofM relationships where we don't have any reference from the
 * root class to the class to delete, sub expressions are nested, to
 * apply filters to the root object.
 * 
 * <code>
 * DELETE FROM M where (mPropField1, mPropField2) in (
 *   select M.mPropField1, M.mPropField2
 *   from M
 *   inner join N on M.mNofNID = N.nID
 *   inner join P on N.nPObjID=P.pID and N.nPID=P.refID
 *   where P.pNofMID = ?pNofMID 
 *   and P.pPropField1=?pPropField1 
 *   and P.pPropField2=?pPropField2
 *  )
 * </code>
 */
public class ObjectTreeSetDeleter {

	/**
	 * Orders properties by bean property name so that the delete's column tuple and the nested
	 * select list match position by position, as a SQL tuple "in" compares by position.
	 */
	public static class PropDefComp implements Comparator<PropDef> {
		@Override
		public int compare(PropDef pO1, PropDef pO2) {
			return pO1.getBeanPropName().compareTo(pO2.getBeanPropName());
		}
	}

	/**
	 * Yields "alias.column", or the bare column when the alias is null. One StringBuilder is
	 * shared across calls, so an instance must not be used by several threads at once.
	 */
	public static class PropToColumnName implements Function<PropDef, String> {

		private ModelMapper mModelMapper;

		private String mTableAlias;

		private StringBuilder mBuilder = new StringBuilder();

		PropToColumnName(ModelMapper pModelMapper, String pPrefix) {
			mModelMapper = pModelMapper;
			mTableAlias = pPrefix;
		}

		@Override
		public String apply(PropDef pElement) {
			final PropDefMapping lMapping = mModelMapper.getPropDefMapping(pElement.getOwnerClass(), pElement);

			if (mTableAlias != null) {
				// Clears the previous call's output from the shared builder.
				mBuilder.setLength(0);
				mBuilder.append(mTableAlias);
				mBuilder.append(".");
				mBuilder.append(lMapping.getRepoColumnName());
				return mBuilder.toString();
			} else {
				return lMapping.getRepoColumnName();
			}
		}

	}

	private static final Logger sLogger = LoggerFactory.getLogger(ObjectTreeSetDeleter.class);

	private ModelMapper mModelMapper;
	private SetBasedDeleteSQLBuilder mSetBasedDeleteSQLBuilder;
	private MetaModel mMetaModel;

	public ObjectTreeSetDeleter(MetaModel pMetaModel, ModelMapper pModelMapper) {
		mMetaModel = pMetaModel;
		mModelMapper = pModelMapper;
		mSetBasedDeleteSQLBuilder = new SetBasedDeleteSQLBuilder(mModelMapper);
	}

	/**
	 * Starts from an empty path at the root class. Returns the sum of rows deleted by every
	 * statement executed.
	 */
	public int deleteObjectTree(Class<?> pRootObjectClass, IDValue pRootObjectIDValue, boolean pDeleteRootObject, Connection pConnection) {
		final List<RefDef> lRefDefs = new ArrayList<>();
		sLogger.debug("Deleting {}({}) pDeleteRootObject={}", pRootObjectClass.getSimpleName(), pRootObjectIDValue, pDeleteRootObject);
		int lDeleted = deleteObjectTree(pRootObjectClass, pRootObjectIDValue, lRefDefs, pRootObjectClass, pDeleteRootObject, pConnection);
		sLogger.debug("Deleted a total of {} records", lDeleted);
		return lDeleted;
	}

	/**
	 * Performs a Depth first traversal of the graph to delete.
	 * 
	 * @param pRootObjectClass
	 *          Root Object class
	 * @param pRootObjectIDValue
	 *          Root Object Identifier
	 * @param pRefDefPath
	 *          Refdef path from the root class to the current class.
	 * @param pCurrentClass
	 *          Current class
	 * @param pDeleteRootObject
	 *          Whether the root object itself is deleted too
	 */
	private int deleteObjectTree(Class<?> pRootObjectClass, IDValue pRootObjectIDValue, List<RefDef> pRefDefPath, Class<?> pCurrentClass,
			boolean pDeleteRootObject, Connection pConnection) {
		int lDeleted = 0;

		// A set, so a child relationship shared by several descendants is visited only once.
		final Set<RefDef> lToChildRefDefs = new HashSet<>();
		// Child relationships of subclasses are collected too, because rows of any descendant
		// class can sit under the current class.
		List<Class<?>> lDescendants = mMetaModel.getClassDescendants(pCurrentClass);
		for (Class<?> lDescendant : lDescendants) {
			lToChildRefDefs.addAll(mMetaModel.getToChildrenRefDefs(lDescendant));
		}

		List<RefDef> lSortedToChildRefDefs = new ArrayList<>(lToChildRefDefs);
		// Sorting makes the order of deletions the same on every run.
		Collections.sort(lSortedToChildRefDefs, new MetaModelHelper.OwnedRefDefComp());

		for (RefDef lRefDefToChild : lSortedToChildRefDefs) {
			// Copied so that sibling branches never see each other's path entries.
			final ArrayList<RefDef> lPathForChild = new ArrayList<>(pRefDefPath);
			lPathForChild.add(lRefDefToChild);
			// Children are processed before the current level is deleted (post-order). This
			// removes referencing rows before the rows they reference.
			lDeleted += deleteObjectTree(pRootObjectClass, pRootObjectIDValue, lPathForChild, lRefDefToChild.getFromClass(),
					pDeleteRootObject, pConnection);
		}

		// Leafs
		if (!pRefDefPath.isEmpty() || pDeleteRootObject) {
			lDeleted += doDelete(pRootObjectClass, pRootObjectIDValue, pRefDefPath, pCurrentClass, pConnection);
		}

		return lDeleted;
	}

	private int doDelete(Class<?> pRootObjectClass, IDValue pRootObjectIDValue, List<RefDef> pRefDefPath, Class<?> pCurrentClass,
			Connection pConnection) {
		sLogger.debug("Delete {} ({}) path {}", pRootObjectClass.getSimpleName(), pRootObjectIDValue, pRefDefPath);
		QueryFragment lDeleteQuery = mSetBasedDeleteSQLBuilder.buildDeleteQuery(pRootObjectClass, pRootObjectIDValue, pRefDefPath,
				pCurrentClass);
		sLogger.trace("Execute {}", lDeleteQuery);
		// The statement is closed in finally even when executeUpdate throws.
		SQLStmt stmt = lDeleteQuery.createStmt(pConnection);
		try {
			final int lDeleted = stmt.executeUpdate();
			sLogger.debug("{} records deleted ", lDeleted);
			return lDeleted;
		} finally {
			stmt.close();
		}
	}

}
