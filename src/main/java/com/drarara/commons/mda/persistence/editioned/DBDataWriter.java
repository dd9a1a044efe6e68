/*
 * Writes one batch of pending object changes to a relational database and then checks referential
 * integrity. The batch comes from an IDBChangeListener. executeDML runs the listener's sorted
 * inserts, updates and hard deletes, in that order, on the given connection, using SQL built by an
 * SQLQueryProvider. After that it confirms that nothing still references a deleted instance and
 * that every instance referenced by an inserted or updated object exists. Updates and deletes
 * count affected rows as an optimistic-locking check. The caller must set the revision and the
 * transaction date before executeDML. After commit, it calls updateInternalPropsAfterCommit to
 * copy the same branch, edition, revision and audit values back into the in-memory objects.
 */
package com.drarara.commons.mda.persistence.editioned;

import com.drarara.commons.mda.metadata.MetaModel;
import com.drarara.commons.mda.metadata.PropDef;
import com.drarara.commons.mda.metadata.RefDef;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.IDataProvider;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.RefFilter;
import com.drarara.commons.mda.persistence.ConversionUtil;
import com.drarara.commons.mda.persistence.DBChangesUtil;
import com.drarara.commons.mda.persistence.DBFilter;
import com.drarara.commons.mda.persistence.IChangedInst;
import com.drarara.commons.mda.persistence.IDBChangeListener;
import com.drarara.commons.mda.persistence.exception.PersistenceClosedEditionException;
import com.drarara.commons.mda.persistence.exception.PersistenceOptimisticLockingException;
import com.drarara.commons.mda.persistence.exception.PersistenceRIViolationException;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.mda.persistence.metadata.PropDefMapping;
import com.drarara.commons.mda.persistence.metadata.RefDefMapping;
import com.drarara.commons.sql.SQLConversionUtils;
import com.drarara.commons.sql.SQLResultSet;
import com.drarara.commons.sql.SQLStmt;
import com.drarara.commons.sql.exception.SQLCoreException;
import com.drarara.commons.util.lang.StringUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the branch, edition, revision, user and date for one write. These values are bound into
 * every statement and later pushed back into the objects.
 */
class DBDataWriter {

	/**
	 * Receives the per-instance trace lines and the change summary logged at the start of
	 * executeDML.
	 */
	private static Logger sLogger = LoggerFactory.getLogger(DBDataWriter.class);
	private ModelMapper mModelMapper;
	private MetaModel mMetaModel;
	/**
	 * Branch, edition and revision stay at 0 unless the constructor or setCurrentRevision supplies
	 * them. The revision is bound as-is, so a revision the caller never set is written as 0.
	 */
	private long mCurrentBranch = 0;
	private long mCurrentEdition = 0;
	private long mCurrentRevision = 0;
	private String mCurrentUser = "UNKNOWN";
	private Connection mConnection;
	private IDBChangeListener mDBChangeListener;
	/**
	 * Stays null until setTransactionDate is called. When object auditing is off, this null would
	 * be written as the creation and update date.
	 */
	private Date mTransactionDate;
	/**
	 * When true, audit user and dates come from each object's Internal* properties and a missing
	 * one is an error. When false, they come from mCurrentUser and mTransactionDate.
	 */
	private boolean mUseAuditingInfoFromObjects = false;
	private SQLQueryProvider mSQLQueryProvider;
	/**
	 * Consulted before any SQL existence query, so referenced objects it can already load cost no
	 * database round trip.
	 */
	private IDataProvider mBuiltInProvider;
	
	/**
	 * Names of the internal bookkeeping properties. They are read from ObjInst to get old
	 * revisions and audit values, and written back after commit.
	 */
	final private static String PROP_BRANCHID = "InternalBranchID";
	final private static String PROP_EDITIONID = "InternalEditionID";
	final private static String PROP_REVISION = "InternalRevisionID";
	final private static String PROP_CREDATE = "InternalCreationDate";
	final private static String PROP_CREATOR = "InternalCreationUser";
	final private static String PROP_UPDDATE = "InternalUpdateDate";
	final private static String PROP_UPDATOR = "InternalUpdateUser";

	/**
	 * The connection is not taken here. It is set by executeDML, so no statement can run before
	 * that call.
	 */
	DBDataWriter(IDataProvider pBuiltInProvider, IDBChangeListener pDBChangeListener, ModelMapper pModelMapper
			, long pCurrentBranch, long pCurrentEdition, String pCurrentUser
			, SQLQueryProvider pSQLQueryProvider) {
		mBuiltInProvider = pBuiltInProvider;

		mModelMapper = pModelMapper;
		mMetaModel = mModelMapper.getMetaModel();
		mCurrentBranch = pCurrentBranch;
		mCurrentEdition = pCurrentEdition;
		mCurrentUser = pCurrentUser;
		mDBChangeListener = pDBChangeListener;
		mSQLQueryProvider = pSQLQueryProvider;
	}

	/**
	 * Binds every insertable column of the instance plus the fixed bookkeeping parameters, then
	 * executes the insert and returns the affected row count. The statement is closed even when
	 * binding or execution throws.
	 */
	private int executeInsert(IChangedInst pChangedInst, boolean pSetChangedRefToNull) {
		int nbRows = 0;
		ObjInst objInst = pChangedInst.getObjInst();
		Class<?> objClass = objInst.getObjectClass();
		Collection<PropDefMapping> propDefMappings = mModelMapper.getPropDefMappings(objClass);
		Collection<RefDefMapping> refDefMappings = mModelMapper.getRefDefMappings(objClass);
		// The insert SQL depends only on the class. Every insert binds the same parameter set
		// whatever was changed.
		String sql = mSQLQueryProvider.getDMLInsertSQL(objClass);
        SQLStmt stmt = new SQLStmt(mConnection, sql);
         try {
            stmt.setParamValue("V_CLASSNAME", objClass.getSimpleName());
            stmt.setParamValue("V_BRANCHID", mCurrentBranch);
            stmt.setParamValue("V_EDITIONID", mCurrentEdition);
            stmt.setParamValue("V_REVISION", mCurrentRevision);
            // Audit values come from the helper getters, so with object auditing on, a missing
            // audit property aborts the insert before any SQL runs.
            stmt.setParamValue("V_CREDATE", SQLConversionUtils.utilDate2SqlTimestamp(getCreDate(objInst)));
            stmt.setParamValue("V_CREATOR", getCreator(objInst));
            stmt.setParamValue("V_UPDDATE", SQLConversionUtils.utilDate2SqlTimestamp(getUpdDate(objInst)));
            stmt.setParamValue("V_UPDATOR", getUpdator(objInst));
            
            // Each insertable property value goes through ConversionUtil.convertToDB before
            // binding, so the column gets the database representation rather than the model value.
            for (PropDefMapping propMap:propDefMappings) {
            	if (propMap.isInsertable()) {
                    Object val = objInst.getPropVal(propMap.getPropDef());
                    val = ConversionUtil.convertToDB(propMap, val);
                    stmt.setParamValue(propMap.getRepoColumnName(), val);
            	}
            }

            // executeDML always passes true, so any reference not listed as changed is written
            // with null key columns on insert.
            Set<String> changedRefs = pChangedInst.getChangedRefNames();
            for (RefDefMapping refMap : refDefMappings) {
            	// A reference can span several key columns, one per PropDefMapping. Each column is
            	// looked up in the referenced ID's property map by its PropDef.
            	IDValue referencedID = objInst.getReferencedID(refMap.getRefDef());
            	for (PropDefMapping propMap:refMap.getPropDefMappings()) {
                    if (propMap.isInsertable()) {
                        // When pSetChangedRefToNull is set, only changed references get their key values, the others are inserted as null
                		boolean doInsertRefValue = !pSetChangedRefToNull || 
                				changedRefs.contains(refMap.getRefDef().getRefName());
                		Object refVal = null;
                		if (doInsertRefValue) {
                            if (referencedID != null) {
                                // Example: a changed reference "owner" holding an ID with one key
                                // property gets that value, converted, in owner's column. An
                                // unchanged reference "parent" gets null there, and so does a
                                // reference whose ID is null.
                                refVal = referencedID.getIdPropValues().get(propMap.getPropDef());
                                refVal = ConversionUtil.convertToDB(propMap, refVal);
                            }            			
                		}
                        stmt.setParamValue(propMap.getRepoColumnName(), refVal);
                    }
 
            	}
            }

            nbRows = stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        return nbRows;
	}

	/**
	 * Updates only the changed properties and references of one instance and returns the row
	 * count. executeDML treats a count of 0 as an optimistic-locking failure. The instance's key
	 * is bound through bindKeyPredicate.
	 */
	private int executeUpdate(IChangedInst pChangedInst) {
		int nbRows = 0;
        Class<?> objClass = pChangedInst.getObjInst().getObjectClass();
        ObjInst objInst = pChangedInst.getObjInst();
        // The revision the object was loaded with is bound as V_OLD_REVISION, next to the new
        // revision V_NEW_REVISION. Example: loaded at 5 with current revision 7, the statement
        // carries old=5 and new=7.
        Long oldRevision = (Long)objInst.getPropVal(PROP_REVISION);

        // For a second pass, the row is matched on the current revision instead of the object's
        // stored one.
        if (pChangedInst.isSecondPass()) {
        	oldRevision = mCurrentRevision; // update second pass in the same revision
        }
		// The update SQL is built from this instance's changed names and the auditing flag. So the
		// set of parameters bound below must match that choice.
		String sql = mSQLQueryProvider.getDMLUpdateSQL(pChangedInst, mUseAuditingInfoFromObjects);
        SQLStmt stmt = new SQLStmt(mConnection, sql);
         try {
            stmt.setParamValue("V_CLASSNAME", objClass.getSimpleName());
            stmt.setParamValue("V_UPDATOR", getUpdator(objInst));
            stmt.setParamValue("V_UPDDATE", SQLConversionUtils.utilDate2SqlTimestamp(getUpdDate(objInst)));
            // Creator and creation date are bound only when object auditing is on, in step with
            // the flag passed to getDMLUpdateSQL.
            if (mUseAuditingInfoFromObjects) {
                stmt.setParamValue("V_CREATOR", getCreator(objInst));            	
                stmt.setParamValue("V_CREDATE", SQLConversionUtils.utilDate2SqlTimestamp(getCreDate(objInst)));
            }
            stmt.setParamValue("V_BRANCHID", mCurrentBranch);
            stmt.setParamValue("V_EDITIONID", mCurrentEdition);
            stmt.setParamValue("V_NEW_REVISION", mCurrentRevision);
            stmt.setParamValue("V_OLD_REVISION", oldRevision);
            // Binds the key columns last among the fixed parameters. Binding is by name, so this
            // order does not affect the SQL.
            bindKeyPredicate(pChangedInst.getObjInst().getObjectClass(), pChangedInst.getIDValue(), stmt);
            
            // Each changed property name is resolved to its PropDef and mapping. Properties whose
            // mapping is not updatable are skipped.
            for (String propName : pChangedInst.getChangedPropNames()) {
            	PropDef propdef = mMetaModel.getPropDef(objClass, propName);
		        PropDefMapping propMap = mModelMapper.getPropDefMapping(objClass, propdef);
		        // An updatable property is converted with ConversionUtil.convertToDB and bound to
		        // its column.
		        if (propMap.isUpdatable()) {
			        Object val = pChangedInst.getObjInst().getPropVal(propdef);
			        val = ConversionUtil.convertToDB(propMap, val);
			        stmt.setParamValue(propMap.getRepoColumnName(), val);
		        }
            }
            
            // For each changed reference, every updatable key column of the reference is bound. A
            // null referenced ID writes null into all of them, which clears the reference.
            for (String refName : pChangedInst.getChangedRefNames()) {
            	RefDef refdef = mMetaModel.getReferencedRefDef(objClass, refName);
            	RefDefMapping refMap = mModelMapper.getRefDefMapping(objClass, refdef);
            	IDValue referencedID = pChangedInst.getObjInst().getReferencedID(refdef);
            	for (PropDefMapping propMap : refMap.getPropDefMappings()) {
            	    if (propMap.isUpdatable()) {
                        Object val = null;
                        if (referencedID != null) {
                            val = referencedID.getIdPropValues().get(propMap.getPropDef());
                            val = ConversionUtil.convertToDB(propMap, val);
                        }
                        stmt.setParamValue(propMap.getRepoColumnName(), val);            	        
            	    }
            	}
            }

            nbRows = stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        return nbRows;
	}

	/**
	 * With object auditing on, this returns the object's InternalCreationUser and throws if it is
	 * null. Otherwise it returns the writer's current user.
	 */
	private String getCreator(ObjInst pObjInst) {
		if (mUseAuditingInfoFromObjects) {
			String creator = (String)pObjInst.getPropVal(PROP_CREATOR);
			if (creator == null) {
				throw auditPropertiesNotDefinedException();
			}
			return creator;
		} else {
		    return mCurrentUser;
		}
	}

	/**
	 * Built fresh by each audit getter, which throws it when a required audit property is null.
	 */
	private RuntimeException auditPropertiesNotDefinedException() {
		return new RuntimeException("Auditing properties should be defined on ObjInst when UseAuditingInfoFromObjects is used");
	}

	/**
	 * Same rule as getCreator, applied to InternalUpdateUser.
	 */
	private Object getUpdator(ObjInst pObjInst) {
		if (mUseAuditingInfoFromObjects) {
			String updator = (String)pObjInst.getPropVal(PROP_UPDATOR);
			if (updator == null) {
				throw auditPropertiesNotDefinedException();
			}
			return updator;
		} else {
			return mCurrentUser;
		}
	}

	/**
	 * Same rule, applied to InternalUpdateDate. When object auditing is off it returns
	 * mTransactionDate, so inserts and updates of one batch share one date.
	 */
	private Date getUpdDate(ObjInst pObjInst) {
		if (mUseAuditingInfoFromObjects) {
			Date upddate = (Date)pObjInst.getPropVal(PROP_UPDDATE);
			if (upddate == null) {
				throw auditPropertiesNotDefinedException();
			}
			return upddate;
		} else {
			return mTransactionDate;
		}
	}

	/**
	 * Same rule, applied to InternalCreationDate. When object auditing is off, creation and update
	 * dates of an insert are the same mTransactionDate.
	 */
	private Date getCreDate(ObjInst pObjInst) {
		if (mUseAuditingInfoFromObjects) {
			Date credate = (Date)pObjInst.getPropVal(PROP_CREDATE);
			if (credate == null) {
				throw auditPropertiesNotDefinedException();
			}
			return credate;
		} else {
		    return mTransactionDate;
		}
	}

	/**
	 * Deletes the row for the instance's key, branch, edition and stored revision, and returns the
	 * row count. executeDML treats 0 as an optimistic-locking failure.
	 */
	private int executeHardDelete(IChangedInst pChangedInst){
		int nbRows = 0;
        ObjInst objInst = pChangedInst.getObjInst();
        Class<?> objClass = objInst.getObjectClass();
        // Unlike executeUpdate, there is no second-pass case here. The revision always comes from
        // the object.
        Long oldRevision = (Long)objInst.getPropVal(PROP_REVISION);

        String sql = mSQLQueryProvider.getDMLDeleteSQL(objClass);
        SQLStmt stmt = new SQLStmt(mConnection, sql);
         try {
            stmt.setParamValue("V_CLASSNAME", objClass.getSimpleName());
            stmt.setParamValue("V_BRANCHID", mCurrentBranch);
            stmt.setParamValue("V_EDITIONID", mCurrentEdition);
            stmt.setParamValue("V_OLD_REVISION", oldRevision);
            bindKeyPredicate(pChangedInst.getObjInst().getObjectClass(), pChangedInst.getIDValue(), stmt);
            nbRows = stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        return nbRows;
	}

	/**
	 * Binds each key property of the ID to its mapped column name after DB conversion. Reusing a
	 * statement and calling this again overwrites the previous key values.
	 */
	private void bindKeyPredicate(Class<?> pClass, IDValue pIDValue, SQLStmt stmt) {
        for (Map.Entry<PropDef, Object> entry : pIDValue.getIdPropValues().entrySet()) {
            PropDef propDef = entry.getKey();
            Object val = entry.getValue();
            PropDefMapping propMap = mModelMapper.getPropDefMapping(pClass, propDef);
            val = ConversionUtil.convertToDB(propMap, val);
            stmt.setParamValue(propMap.getRepoColumnName(), val);
        }
	}

	/**
	 * The pending work is split by kind. Inserts run first, then updates, then hard deletes. After
	 * those come the checks for referencing rows and for referenced objects. An exception from any
	 * stage stops the rest, and nothing here commits or rolls back.
	 */
	void executeDML(Connection pConnection) throws PersistenceOptimisticLockingException, PersistenceClosedEditionException, SQLCoreException, PersistenceRIViolationException {
        // Logs the pending changes with the revision they will be written under.
        DBChangesUtil.logDBChanges(sLogger, mCurrentRevision, mDBChangeListener);
	    
        // Stored in a field because the private execute and check helpers all create their
        // statements on this connection.
        mConnection  = pConnection;
		int nbRows = 0;

		// Collects, per target class, the non-null IDs referenced by every inserted or updated
		// instance. These are checked together at the end.
		Map<Class<?>, Set<IDValue>> upsertReferencedIDs = new HashMap<Class<?>, Set<IDValue>>();

		for (IChangedInst ci : mDBChangeListener.getSortedInserts()) {
			// Referenced IDs are gathered before the SQL runs, from the object's current
			// references.
			updateUpsertReferencedIDs(ci, upsertReferencedIDs);

			sLogger.trace("executeDML> Inserting " + ci.getIDValue());
			// True means references not marked as changed are inserted as null.
			nbRows = executeInsert(ci, true);
		}
		for (IChangedInst ci : mDBChangeListener.getSortedUpdates()) {
			updateUpsertReferencedIDs(ci, upsertReferencedIDs);

			// The old revision and updater are read before executing, so the exception reports
			// what the object held when the write was attempted.
			Long objectOldRevision = (Long)ci.getObjInst().getPropVal(PROP_REVISION);
            String oldUser = (String)ci.getObjInst().getPropVal(PROP_UPDATOR);
            
			sLogger.trace("executeDML> Updating " + ci.getIDValue());
			nbRows = executeUpdate(ci);
			// Zero rows means no row matched the key and old revision, for example because another
			// writer already moved it from revision 5 to 6. The exception names the class, ID,
			// both revisions and both users.
			if (nbRows == 0){
                throw PersistenceOptimisticLockingException.optimisticLockingFailed(null, 
                		ci.getIDValue().toString(), ci.getObjInst().getObjectClass().getName(), objectOldRevision, mCurrentRevision, oldUser, mCurrentUser);
			}
		}
		
		// Hard deletes run after inserts and updates
		for (IChangedInst ci : mDBChangeListener.getSortedDeletes()) {
            // Same optimistic-locking pattern as updates: capture old revision and updater,
            // delete, and fail on a zero row count.
            Long objectOldRevision = (Long)ci.getObjInst().getPropVal(PROP_REVISION);
            String oldUser = (String)ci.getObjInst().getPropVal(PROP_UPDATOR);

            sLogger.trace("DML> Deleting (Hard)" + ci.getIDValue());
			nbRows = executeHardDelete(ci);
            if (nbRows == 0){
                throw PersistenceOptimisticLockingException.optimisticLockingFailed(null, 
                		ci.getIDValue().toString(), ci.getObjInst().getObjectClass().getName(), objectOldRevision, mCurrentRevision, oldUser, mCurrentUser);
            }
        }

		// The referencing check runs only after every delete has executed. So rows deleted, or
		// references cleared by updates, earlier in this batch are no longer found on this
		// connection.
		for (IChangedInst ci : mDBChangeListener.getSortedDeletes()) {
			sLogger.trace("executeDML> Checking Referencing Objects for " + ci.getIDValue());
			checkReferencingNotExist(ci);
		}

		sLogger.trace("executeDML> Checking all referenced objects exist...");	
		// Runs last so that objects inserted in this same batch count as existing when they are
		// referenced.
		checkObjectsExist(upsertReferencedIDs);
	}

	/**
	 * Update Internal properties not part of DBChangeListener after a successful Commit in the DB.
	 */
	void updateInternalPropsAfterCommit() {
        // Each written object is looked up again through its ObjMgr by class and ID, and its
        // internal properties are set to the values just written.
        for (IChangedInst ci : mDBChangeListener.getSortedInserts()) {
             ObjMgr objMgr = ci.getObjMgr();
             // Inserted objects get branch, edition and revision. When object auditing is off they
             // also get all four audit values, which mirror what executeInsert bound.
             Object obj = objMgr.getObjectByID(ci.getObjInst().getObjectClass(), ci.getIDValue());
             objMgr.setPropVal(obj, PROP_BRANCHID, mCurrentBranch);
             objMgr.setPropVal(obj, PROP_EDITIONID, mCurrentEdition);
             objMgr.setPropVal(obj, PROP_REVISION, mCurrentRevision);
             if (!mUseAuditingInfoFromObjects) {
                 objMgr.setPropVal(obj, PROP_CREDATE, mTransactionDate);
                 objMgr.setPropVal(obj, PROP_CREATOR, mCurrentUser);
                 objMgr.setPropVal(obj, PROP_UPDDATE, mTransactionDate);
                 objMgr.setPropVal(obj, PROP_UPDATOR, mCurrentUser);
             }
        }
        // Updated objects get branch, edition and revision. When auditing is off, only the update
        // date and updater change, because the update leaves creation data alone.
        for (IChangedInst ci : mDBChangeListener.getSortedUpdates()) {
             ObjMgr objMgr = ci.getObjMgr();
             Object obj = objMgr.getObjectByID(ci.getObjInst().getObjectClass(), ci.getIDValue());
             // TODO: Optimization - update branch and edition only if has changed
             objMgr.setPropVal(obj, PROP_BRANCHID, mCurrentBranch);
             objMgr.setPropVal(obj, PROP_EDITIONID, mCurrentEdition);
             objMgr.setPropVal(obj, PROP_REVISION, mCurrentRevision);
             if (!mUseAuditingInfoFromObjects) {
                 objMgr.setPropVal(obj, PROP_UPDDATE, mTransactionDate);
                 objMgr.setPropVal(obj, PROP_UPDATOR, mCurrentUser);
             }
        }
	}

	/**
	 * Throws a referential-integrity exception listing every missing object grouped by class, for
	 * example "[class=Order ids=[...]]". With an empty result it returns silently.
	 */
	private void checkObjectsExist(Map<Class<?>, Set<IDValue>> pObjectIDs) {
		Map<Class<?>, Set<IDValue>> nonExistingObjects = getNonExistingObjects(pObjectIDs);
		if (nonExistingObjects.size() != 0){
			StringBuffer buff = new StringBuffer();
			for (Map.Entry<Class<?>, Set<IDValue>> entry : nonExistingObjects.entrySet()){
				buff.append("[");
				buff.append("class=").append(entry.getKey().getSimpleName());
				buff.append(" ids=").append(entry.getValue());
				buff.append("]");
			}
			throw PersistenceRIViolationException.referencedRemoved(null, buff.toString());
		}
	}

	/**
	 * Returns only the classes with at least one ID that neither the built-in provider nor the
	 * database can find. Classes where all IDs are found are left out of the map.
	 */
	private Map<Class<?>, Set<IDValue>> getNonExistingObjects(Map<Class<?>, Set<IDValue>> pObjectIDs) {
		Map<Class<?>, Set<IDValue>> nonExistingObjects = new HashMap<Class<?>, Set<IDValue>>();
		for (Map.Entry<Class<?>, Set<IDValue>> entry : pObjectIDs.entrySet()) {
			Class<?> objClass = entry.getKey();
			Set<IDValue> idValues = entry.getValue();
			SQLStmt stmt = null;
			 try {
				for (IDValue idValue:idValues) {
					// The SQL existence check runs only for IDs the built-in provider does not
					// return.
					if (mBuiltInProvider.loadObjectByID(objClass, idValue) == null) {
						// One statement per class is created lazily on the first miss and reused
						// for the rest of that class's IDs. Branch and edition are bound once, and
						// only the key is rebound each time.
						if (stmt == null) {
				            String sql = mSQLQueryProvider.getSelectObjectExists(objClass);
				            stmt = new SQLStmt(mConnection, sql);
                            stmt.setFetchSize(100);
                            bindBranchAndEdition(objClass, stmt);
                        }
                        // Rebinding the key on the reused statement replaces the previous ID's
                        // values before each query.
                        bindKeyPredicate(objClass, idValue, stmt);
                        SQLResultSet rs = stmt.executeQuery();
                        try {
                        	// An empty result set means the row does not exist for the bound key
                        	// and, where applicable, branch and edition.
                        	if (!rs.next()) {
                        		if (!nonExistingObjects.containsKey(objClass)) {
                        			nonExistingObjects.put(objClass, new HashSet<IDValue>());
                        		}
                        		nonExistingObjects.get(objClass).add(idValue);
                        	}
                        } finally {
                            rs.close();
                        }
					}
				}
			} finally {
				if (stmt != null) {
                    stmt.close();					
				}
			}
		}
		return nonExistingObjects;
	}

	/**
	 * Adds the referenced IDs of one instance, grouped by the referenced RefDef's target class.
	 * Null IDs and IDs whose isNull is true are skipped, and the sets drop duplicates.
	 */
	private void updateUpsertReferencedIDs(IChangedInst pChangedInst,
			Map<Class<?>, Set<IDValue>> pUpsertReferencedIDs) {
		ObjInst objInst = pChangedInst.getObjInst();
		Class<?> objClass = objInst.getObjectClass();
		for ( RefDef referencedRefDef : mMetaModel.getReferencedClasses(objClass)) {
			IDValue referencedID = objInst.getReferencedID(referencedRefDef);
			// Every reference the metamodel lists for the class is checked, not only changed ones.
			if (referencedID != null && !referencedID.isNull()) {
				Class<?> toClass = referencedRefDef.getToClass();
				if (!pUpsertReferencedIDs.containsKey(toClass)) {
					pUpsertReferencedIDs.put(toClass, new HashSet<IDValue>());
				}
				pUpsertReferencedIDs.get(toClass).add(referencedID);
			}
		}
	}

	/**
	 * Checks that no instance references the specified instance,
	 * using a union of exists queries over all referencing classes.
	 * 
	 * @param pChangedInst The instance to check.
	 * */
	private void checkReferencingNotExist(IChangedInst pChangedInst) {
		Class<?> objClass = pChangedInst.getObjInst().getObjectClass();
		IDValue parentID = pChangedInst.getIDValue();
		Map<RefDef, Map<String, Object>> bindings = new HashMap<RefDef, Map<String,Object>>();
		Map<RefDef, String> existsSQLs = new HashMap<RefDef, String>();
		List<Class<?>> referencingClasses = new ArrayList<Class<?>>();
        // One exists query is built per reference pointing at this class. Each query selects a
        // quoted RefDef string as its label, so a result row identifies which reference still
        // holds the parent ID.
        for (RefDef referencingRefDef : mMetaModel.getReferencingClasses(objClass)) {
        	RefFilter refFilter = new RefFilter(referencingRefDef.getRefName(), parentID);
        	Class<?> referencingClass = referencingRefDef.getFromClass();
    		DBFilter dbfilter = null;
    		Map<String, Object> dbfilterbindings = null;
    		dbfilter = new DBFilter(mModelMapper, referencingClass, refFilter, referencingRefDef.getRefName());
    		dbfilterbindings = dbfilter.getSQLBindings();

            // Each DBFilter supplies its own named bindings. These are all set on the single union
            // statement below.
            String sql = mSQLQueryProvider.getSelectCheckExists(referencingClass, "'"+referencingRefDef+"'", dbfilter);
            existsSQLs.put(referencingRefDef, sql);
            bindings.put(referencingRefDef, dbfilterbindings);
            referencingClasses.add(referencingClass);
        }

        // When no class references this one, no query is issued and the check passes.
        if (existsSQLs.size() != 0) {
            // All exists queries run as one round trip. Each returned row's first column is the
            // label of a reference that still points at the deleted instance.
            String unionSQL = StringUtils.join(existsSQLs.values(), " union ");
            Set<String> existingRefNames = new HashSet<String>();

            SQLStmt stmt = new SQLStmt(mConnection, unionSQL);
            try {
                stmt.setFetchSize(100);
                // Bindings are set by name. Identical names from different filters end up with
                // whichever value is set last.
                if (bindings.size() != 0) {
                    for (Map<String,Object> binding:bindings.values()) {
                        for (Map.Entry<String, Object> entry : binding.entrySet()) {
                            stmt.setParamValue(entry.getKey(), entry.getValue());
                        }                    	
                    }
                 }
                // Binds eventual V_BRANCHID and V_EDITIONID
                bindBranchAndEditionValueForClasses(referencingClasses, stmt);

                // Collects distinct labels. The set drops repeated rows for the same reference.
                SQLResultSet rs = stmt.executeQuery();
                try {
                    while (rs.next()) {
                        // The first column is cast to String because it holds the quoted RefDef
                        // label.
                        existingRefNames.add((String)rs.getObject(1));
                    }
                } finally {
                    rs.close();
                }
           } finally {
             stmt.close();
           }

           // Any label found means the delete left dangling references. The exception lists each
           // one as "[ref=...]".
           if (existingRefNames.size() != 0) {
               StringBuffer buff = new StringBuffer();
               for (String violatedref: existingRefNames) {
                   buff.append("[");
                   buff.append("ref=").append(violatedref);
                   buff.append("]");
               }
               throw PersistenceRIViolationException.referencingExist(null, pChangedInst.getIDValue().toString(), objClass.getName(), buff.toString());
           }        	
        }
	}

	/** binds eventual V_BRANCHID and V_EDITIONID  */
	private void bindBranchAndEditionValueForClasses(Collection<Class<?>> pClasses,
			SQLStmt stmt) {
		// Binds branch and edition once if any descendant reported by the metamodel for any of the
		// classes is editioned. The search stops at the first match.
		boolean found = false;
		for (Class<?> currentClass : pClasses) {
            List<Class<?>> descendantClasses = mMetaModel.getClassDescendants(currentClass);
            for (Class<?> descendantClass : descendantClasses) {
            	if (mMetaModel.isClassEditioned(descendantClass)) {
                    found = true;
                    break;
            	}
            }
            if (found) {
                break;
            }
		}
		// When nothing matched, no branch or edition parameter is set at all.
		if (found) {
			stmt.setParamValue("V_EDITIONID", mCurrentEdition);
			stmt.setParamValue("V_BRANCHID", mCurrentBranch);
		}
	}

	/**
	 * Single-class form of the same rule, used for the per-class existence query in
	 * getNonExistingObjects.
	 */
	private void bindBranchAndEdition(Class<?> pClass, SQLStmt stmt) {
		boolean found = false;
        List<Class<?>> descendantClasses = mMetaModel.getClassDescendants(pClass);
        for (Class<?> descendantClass : descendantClasses) {
        	if (mMetaModel.isClassEditioned(descendantClass)) {
                found = true;
                break;
        	}
        }
		if (found) {
			stmt.setParamValue("V_EDITIONID", mCurrentEdition);
			stmt.setParamValue("V_BRANCHID", mCurrentBranch);
		}
	}	

	/**
	 * Must be called before executeDML. The value is bound as the new revision, used for the
	 * optimistic-locking message, and copied into objects after commit.
	 */
	void setCurrentRevision(long pCurrentRevision) {
		mCurrentRevision = pCurrentRevision;
	}
    
	/**
	 * Must be called before executeDML when object auditing is off. Otherwise the audit dates are
	 * written as null.
	 */
	void setTransactionDate(Date pTransactionDate) {
		mTransactionDate = pTransactionDate;
	}

	public boolean isUseAuditingInfoFromObjects() {
		return mUseAuditingInfoFromObjects;
	}

	/**
	 * Changes both the update SQL shape and which audit values are bound, so set it before
	 * executeDML.
	 */
	public void setUseAuditingInfoFromObjects(boolean pUseAuditingInfoFromObjects) {
		mUseAuditingInfoFromObjects = pUseAuditingInfoFromObjects;
	}
	
}
