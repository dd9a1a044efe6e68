/*
 * Writes the pending changes tracked by an IDBChangeListener to a database connection as SQL
 * inserts, updates and hard deletes, then checks referential integrity. executeDML runs the
 * inserts, then the updates, then the deletes in the listener's sorted order. Along the way it
 * collects the IDs that inserted and updated objects refer to. After the writes it checks that no
 * rows still reference a deleted object and that each collected ID exists. Updates and deletes
 * that affect zero rows raise an optimistic locking exception, and updateInternalPropsAfterCommit
 * later copies the revision and audit values back into the managed objects.
 */
package com.drarara.commons.mda.persistence.noneditioned;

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
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the DML operations on the DB.
 */
class DBDataWriter {
    private static Logger sLogger = LoggerFactory.getLogger(DBDataWriter.class);
    private ModelMapper mModelMapper;
    private MetaModel mMetaModel;
    /**
     * Written as the new revision of every inserted or updated row; stays 0 until
     * setCurrentRevision is called, so it is set before executeDML.
     */
    private long mCurrentRevision = 0;
    /**
     * Audit user when auditing info is not taken from the objects; the constructor replaces this
     * default.
     */
    private String mCurrentUser = "UNKNOWN";
    /**
     * Assigned only by executeDML; every statement helper below uses it, so they work only during
     * or after that call.
     */
    private Connection mConnection;
    private IDBChangeListener mDBChangeListener;
    /**
     * Audit date for inserts and updates when auditing info is not taken from the objects; null
     * until setTransactionDate is called.
     */
    private Date mTransactionDate;
    /**
     * When true, the four audit values are read from each object's internal properties and a
     * missing one raises a RuntimeException instead of falling back to mCurrentUser and
     * mTransactionDate.
     */
    private boolean mUseAuditingInfoFromObjects = false;
    private SQLQueryProvider mSQLQueryProvider;
    /**
     * Queried first for each referenced ID in getNonExistingObjects; only IDs it returns null for
     * are looked up with SQL.
     */
    private IDataProvider mBuiltInProvider;

    /**
     * Names of the internal properties carrying the revision and audit data on each ObjInst;
     * getPropVal and setPropVal address them by these names.
     */
    private static final String PROP_REVISION = "InternalRevisionID";
    private static final String PROP_CREDATE = "InternalCreationDate";
    private static final String PROP_CREATOR = "InternalCreationUser";
    private static final String PROP_UPDDATE = "InternalUpdateDate";
    private static final String PROP_UPDATOR = "InternalUpdateUser";

    /**
     * The meta model is read from the mapper here, so pModelMapper must not be null; the
     * connection is not supplied until executeDML.
     */
    DBDataWriter( IDataProvider pBuiltInProvider, IDBChangeListener pDBChangeListener, ModelMapper pModelMapper, String pCurrentUser, SQLQueryProvider pSQLQueryProvider) {
        this.mBuiltInProvider = pBuiltInProvider;
        this.mModelMapper = pModelMapper;
        this.mMetaModel = mModelMapper.getMetaModel();
        this.mCurrentUser = pCurrentUser;
        this.mDBChangeListener = pDBChangeListener;
        this.mSQLQueryProvider = pSQLQueryProvider;
    }

    /**
     * Binds the class simple name, current revision, four audit values, every insertable property
     * column and every insertable reference column, then returns the affected row count.
     * executeDML always passes true for pSetChangedRefToNull, so a reference not named in
     * getChangedRefNames is inserted as null even if the object holds an ID for it.
     */
    private int executeInsert(IChangedInst pChangedInst, boolean pSetChangedRefToNull) {
        int nbRows = 0;
        ObjInst objInst = pChangedInst.getObjInst();
        Class<?> objClass = objInst.getObjectClass();
        // Get the property and reference mappings
        Collection<PropDefMapping> propDefMappings = mModelMapper.getPropDefMappings(objClass);
        Collection<RefDefMapping> refDefMappings = mModelMapper.getRefDefMappings(objClass);
        String sql = mSQLQueryProvider.getDMLInsertSQL(objClass);
        SQLStmt stmt = new SQLStmt(mConnection, sql);
        try {
            stmt.setParamValue("V_CLASSNAME", objClass.getSimpleName());
            stmt.setParamValue("V_REVISION", mCurrentRevision);

            // The audit getters can throw before execution; the finally block still closes the
            // statement.
            stmt.setParamValue("V_CREDATE", SQLConversionUtils.utilDate2SqlTimestamp(getCreDate(objInst)));
            stmt.setParamValue("V_CREATOR", getCreator(objInst));
            stmt.setParamValue("V_UPDDATE", SQLConversionUtils.utilDate2SqlTimestamp(getUpdDate(objInst)));
            stmt.setParamValue("V_UPDATOR", getUpdator(objInst));
            // Set the inserted values for properties
            for (PropDefMapping propMap : propDefMappings) {
                if (propMap.isInsertable()) {
                    Object val = objInst.getPropVal(propMap.getPropDef());
                    // Each value goes through the column mapping's conversion before binding,
                    // under the column name as parameter name.
                    val = ConversionUtil.convertToDB(propMap, val);
                    stmt.setParamValue(propMap.getRepoColumnName(), val);
                }
            }
            // Set the inserted values for references
            // When pSetChangedRefToNull is set, only the references listed as changed get their value,
            // the others are inserted as null
            Set<String> changedRefs = pChangedInst.getChangedRefNames();
            for (RefDefMapping refMap : refDefMappings) {
                IDValue referencedID = objInst.getReferencedID(refMap.getRefDef());
                for ( PropDefMapping propMap : refMap.getPropDefMappings() ) {
                    if (propMap.isInsertable()) {
                        boolean doInsertRefValue = !pSetChangedRefToNull || changedRefs.contains(refMap.getRefDef().getRefName());
                        Object refVal = null;
                        // For a composite key each reference column takes the ID value of its own
                        // PropDef; a null referenced ID leaves every column of that reference
                        // null.
                        if ( doInsertRefValue && referencedID!=null ) {
                            refVal = referencedID.getIdPropValues().get(propMap.getPropDef());
                            refVal = ConversionUtil.convertToDB(propMap,refVal);
                        }
                        stmt.setParamValue(propMap.getRepoColumnName(), refVal);
                    }
                }
            }
            // Execute the insert
            nbRows = stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        return nbRows;
    }

    /**
     * Binds audit values, the new and old revision, the key, and only the changed properties and
     * references. The SQL is requested for this changed instance and the auditing flag, and
     * executeDML treats a zero row count as an optimistic locking failure.
     */
    private int executeUpdate(IChangedInst pChangedInst) {
        int nbRows = 0;
        Class<?> objClass = pChangedInst.getObjInst().getObjectClass();
        ObjInst objInst = pChangedInst.getObjInst();      
        Long oldRevision = (Long) objInst.getPropVal(PROP_REVISION);
        // Example: an object loaded at revision 5 that is written at revision 9 on the first pass
        // is expected at revision 9 on the second pass, not 5.
        if (pChangedInst.isSecondPass()) {
            // On a second pass the row already carries the current revision
            oldRevision = mCurrentRevision;
        }
        String sql = mSQLQueryProvider.getDMLUpdateSQL(pChangedInst, mUseAuditingInfoFromObjects);
        SQLStmt stmt = new SQLStmt(mConnection, sql);
        // Sets the updated values
        try {
            stmt.setParamValue("V_CLASSNAME", objClass.getSimpleName());
            
            stmt.setParamValue("V_UPDATOR", getUpdator(objInst));
            stmt.setParamValue("V_UPDDATE", SQLConversionUtils.utilDate2SqlTimestamp(getUpdDate(objInst)));
            // Creation audit columns are bound only in this mode, matching the SQL variant
            // requested with the same flag.
            if (mUseAuditingInfoFromObjects) {
	            stmt.setParamValue("V_CREATOR", getCreator(objInst));
	            stmt.setParamValue("V_CREDATE", SQLConversionUtils.utilDate2SqlTimestamp(getCreDate(objInst)));
            }
            stmt.setParamValue("V_NEW_REVISION", mCurrentRevision);
            stmt.setParamValue("V_OLD_REVISION", oldRevision);
            // Sets the key
            bindKeyPredicate( pChangedInst.getObjInst().getObjectClass(), pChangedInst.getIDValue(), stmt );
            // Sets the properties
            for (String propName : pChangedInst.getChangedPropNames()) {
                // Changed property names are resolved to PropDef and then to their mapping; a
                // changed property whose mapping is not updatable is skipped.
                PropDef propdef = mMetaModel.getPropDef(objClass, propName);
                PropDefMapping propMap = mModelMapper.getPropDefMapping(objClass, propdef);
                if (propMap.isUpdatable()) {
                    Object val = pChangedInst.getObjInst().getPropVal(propdef);
                    val = ConversionUtil.convertToDB(propMap, val);
                    stmt.setParamValue(propMap.getRepoColumnName(), val);
                }
            }
            // Sets the references
            for (String refName : pChangedInst.getChangedRefNames()) {
                RefDef refdef = mMetaModel.getReferencedRefDef(objClass, refName);
                RefDefMapping refMap = mModelMapper.getRefDefMapping(objClass, refdef);
                // A null referenced ID clears every updatable column of the reference.
                IDValue referencedID = pChangedInst.getObjInst().getReferencedID(refdef);
                for ( PropDefMapping propMap : refMap.getPropDefMappings() ) {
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
	 * Returns the creator stored on the object when auditing info comes from objects, throwing if
	 * it is null; otherwise the current user.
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
	 * Only builds the exception; the four audit getters throw it.
	 */
	private RuntimeException auditPropertiesNotDefinedException() {
		return new RuntimeException("Auditing properties should be defined on ObjInst when UseAuditingInfoFromObjects is used");
	}
	/**
	 * Same rule as getCreator for the update user, read from PROP_UPDATOR.
	 */
	private Object getUpdator(ObjInst pObjInst) {
		if (mUseAuditingInfoFromObjects) {
             String updator =(String) pObjInst.getPropVal(PROP_UPDATOR);
             if (updator == null) {
            	 throw auditPropertiesNotDefinedException();
             }
             return updator;
        } else {
                return mCurrentUser;
        }
	}
	/**
	 * Update date from PROP_UPDDATE in object-auditing mode, else the transaction date.
	 */
	private Date getUpdDate(ObjInst pObjInst) {
		if (mUseAuditingInfoFromObjects) {
            Date upddate =(Date) pObjInst.getPropVal(PROP_UPDDATE);
            if (upddate == null) {
           	 throw auditPropertiesNotDefinedException();
            }
            return upddate;
       } else {
               return mTransactionDate;
       }
	}
	/**
	 * Creation date from PROP_CREDATE in object-auditing mode, else the transaction date, so
	 * without that mode creation and update dates of an insert are equal.
	 */
	private Date getCreDate(ObjInst pObjInst) {
		if (mUseAuditingInfoFromObjects) {
                 Date credate =(Date) pObjInst.getPropVal(PROP_CREDATE);
                 if (credate == null) {
                	 throw auditPropertiesNotDefinedException();
                 }
                 return credate;
         } else {
                 return mTransactionDate;
         }
	}

	/**
     * Executes a hard delete for the given object.
     *
     * @param pChangedInst The deleted instance.
     * @return the nb rows.
     */
    private int executeHardDelete(IChangedInst pChangedInst) {
        // The old revision always comes from the object here; unlike executeUpdate, there is no
        // second-pass adjustment.
        int nbRows = 0;
        ObjInst objInst = pChangedInst.getObjInst();
        Class<?> objClass = objInst.getObjectClass();
        Long oldRevision = (Long) objInst.getPropVal(PROP_REVISION);
        String sql = mSQLQueryProvider.getDMLDeleteSQL(objClass);
        SQLStmt stmt = new SQLStmt(mConnection, sql);
        try {
            stmt.setParamValue("V_CLASSNAME", objClass.getSimpleName());
            stmt.setParamValue("V_OLD_REVISION", oldRevision);
            bindKeyPredicate( pChangedInst.getObjInst().getObjectClass(), pChangedInst.getIDValue(), stmt );
            nbRows = stmt.executeUpdate();
        } finally {
            stmt.close();
        }
        return nbRows;
    }

    /**
     * Binds each key property of the ID under its mapped column name after DB conversion, so a
     * two-part key binds two parameters; getNonExistingObjects rebinds a reused statement this way
     * before each query.
     */
    private void bindKeyPredicate( Class<?> pClass, IDValue pIDValue, SQLStmt stmt ) {
        for( Entry<PropDef,Object> entry : pIDValue.getIdPropValues().entrySet() ) {
            PropDef propDef = entry.getKey();
            Object val = entry.getValue();
            PropDefMapping propMap = mModelMapper.getPropDefMapping(pClass, propDef);
            val = ConversionUtil.convertToDB(propMap, val);
            stmt.setParamValue(propMap.getRepoColumnName(), val);
        }
    }

    /**
     * Inserts, updates and deletes run in that order, then delete and reference checks run on the
     * same connection. The first failure throws and stops the remaining steps, leaving commit or
     * rollback to the caller.
     */
    void executeDML( Connection pConnection ) 
            throws PersistenceOptimisticLockingException, PersistenceClosedEditionException, SQLCoreException, PersistenceRIViolationException {
        
        // Logs the pending changes before any statement runs.
        DBChangesUtil.logDBChanges(sLogger, mCurrentRevision, mDBChangeListener);
        
        // Stored so the private helpers can build statements on this connection.
        mConnection = pConnection;
        int nbRows = 0;
        // Maps each referenced class to the set of IDs pointing at it; the sets drop duplicates so
        // each ID is checked once.
        Map<Class<?>,Set<IDValue>> upsertReferencedIDs = new HashMap<Class<?>, Set<IDValue>>();

        // Execute Inserts
        for (IChangedInst ci : mDBChangeListener.getSortedInserts()) {
        	// We will need to check later that the inserted or updated data links to existing data
            updateUpsertReferencedIDs(ci, upsertReferencedIDs);
            sLogger.trace("executeDML> Inserting "+ci.getIDValue());
            // Only updates and deletes check the affected row count.
            nbRows = executeInsert(ci, true);
        }

        // Execute Updates
        for (IChangedInst ci : mDBChangeListener.getSortedUpdates()) {
        	// We will need to check later that the inserted or updated data links to existing data
        	updateUpsertReferencedIDs(ci, upsertReferencedIDs);

        	// We store the Revision ID of the data that we will update in the DB to track the optimistic locking errors
        	Long objectOldRevision = (Long)ci.getObjInst().getPropVal(PROP_REVISION);
        	// Read before the update for the exception message, which reports the old revision and
        	// user against the current ones.
        	String oldUser = (String)ci.getObjInst().getPropVal(PROP_UPDATOR);
        	sLogger.trace("executeDML> Updating "+ci.getIDValue());
            nbRows = executeUpdate(ci);
            // No matching row means the row was gone or carried another revision, so the change is
            // refused.
            if (nbRows == 0) {
            	throw PersistenceOptimisticLockingException.optimisticLockingFailed( null, ci.getIDValue().toString(), ci.getObjInst().getObjectClass().getName(), objectOldRevision, mCurrentRevision, oldUser, mCurrentUser);
            }
        }

        // Execute Delete
        for (IChangedInst ci : mDBChangeListener.getSortedDeletes()) {
        	// We store the Revision ID of the data that we will delete from the DB to track the optimistic locking errors
        	Long objectOldRevision = (Long)ci.getObjInst().getPropVal(PROP_REVISION);
        	// Captured before the delete for the same exception details as updates.
        	String oldUser = (String)ci.getObjInst().getPropVal(PROP_UPDATOR);
        	
        	sLogger.trace("DML> Deleting (Hard)"+ci.getIDValue());
        	// Hard Delete
            nbRows = executeHardDelete(ci);
            // As with updates, zero deleted rows is reported as an optimistic locking failure.
            if (nbRows == 0) {
            	throw PersistenceOptimisticLockingException.optimisticLockingFailed(null, ci.getIDValue().toString(), ci.getObjInst().getObjectClass().getName(), objectOldRevision, mCurrentRevision, oldUser, mCurrentUser);
            }
        }

        // Check that the deleted related data are no more referenced
        for (IChangedInst ci : mDBChangeListener.getSortedDeletes()) {
        	sLogger.trace("executeDML> Checking Referencing Objects for "+ci.getIDValue());
        	checkReferencingNotExist(ci );
        }
        // For the others check that the related object exists
        sLogger.trace("executeDML> Checking all referenced objects exist...");
        // Runs after all inserts, so an ID inserted in this run is found by the existence query.
        checkObjectsExist(upsertReferencedIDs);

        
    }

    /**
     * Updates internal properties after a successful commit.
     *
     */
    void updateInternalPropsAfterCommit() {
        // Each object is fetched again from its ObjMgr by class and ID and given the current
        // revision. Inserted objects also receive all four audit values and updated objects only
        // the update date and user, unless auditing info comes from the objects. Deleted objects
        // are not touched.
        for (IChangedInst ci : mDBChangeListener.getSortedInserts()) {
            ObjMgr objMgr = ci.getObjMgr();
            Object obj = objMgr.getObjectByID(ci.getObjInst().getObjectClass(), ci.getIDValue());
            // Set the Revision id
            objMgr.setPropVal(obj, PROP_REVISION, mCurrentRevision);
            if (!mUseAuditingInfoFromObjects) {
	            objMgr.setPropVal(obj, PROP_CREDATE, mTransactionDate);
	            objMgr.setPropVal(obj, PROP_CREATOR, mCurrentUser); 
	            objMgr.setPropVal(obj, PROP_UPDDATE, mTransactionDate); 
	            objMgr.setPropVal(obj, PROP_UPDATOR, mCurrentUser); 
            }
        }

        for (IChangedInst ci : mDBChangeListener.getSortedUpdates()) {
        	ObjMgr objMgr = ci.getObjMgr();
        	Object obj = objMgr.getObjectByID(ci.getObjInst().getObjectClass(), ci.getIDValue());
        	// Set the Revision id
            objMgr.setPropVal(obj, PROP_REVISION, mCurrentRevision);
            if (!mUseAuditingInfoFromObjects) {
                objMgr.setPropVal(obj, PROP_UPDDATE, mTransactionDate); 
                objMgr.setPropVal(obj, PROP_UPDATOR, mCurrentUser); 
            }
        }
    }
    
    /**
     * Throws one RI violation listing every missing ID, grouped per class as "[class=Name
     * ids=[...]]"; returns normally when all exist.
     */
    private void checkObjectsExist( Map<Class<?>,Set<IDValue>> pObjectIDs ) {
        Map<Class<?>,Set<IDValue>> nonExistingObjects = getNonExistingObjects( pObjectIDs );
        
        if ( nonExistingObjects.size() != 0 ) {
            StringBuffer buff = new StringBuffer();
            for( Entry<Class<?>, Set<IDValue>> entry: nonExistingObjects.entrySet() ) {
                buff.append("[");
                buff.append("class=").append(entry.getKey().getSimpleName());
                buff.append(" ids=").append(entry.getValue());
                buff.append("]");
            }
            throw PersistenceRIViolationException.referencedRemoved(null, buff.toString());
        }
    }
    
    
    /**
     * Returns the IDs, per class, that neither the built-in provider nor the database knows. One
     * existence statement per class is prepared lazily, only once an ID is missing from the
     * provider, then reused for each further such ID and closed in the finally block.
     */
    private Map<Class<?>,Set<IDValue>> getNonExistingObjects( Map<Class<?>,Set<IDValue>> pObjectIDs ) {
        Map<Class<?>,Set<IDValue>> nonExistingObjects = new HashMap<Class<?>, Set<IDValue>>();
        
        for( Entry<Class<?>, Set<IDValue>> entry: pObjectIDs.entrySet() ) {
            Class<?> objClass = entry.getKey();
            Set<IDValue> idValues = entry.getValue();
            SQLStmt stmt = null;
            try {
	            for( IDValue idValue : idValues ) {
	                if (mBuiltInProvider.loadObjectByID(objClass, idValue) == null) {
	                    // The object is not in mem -> check in DB
	                    if ( stmt == null ) {
	                        String sql = mSQLQueryProvider.getSelectObjectExists( objClass );
	                        stmt = new SQLStmt(mConnection, sql);
	                        // Fetch size only tunes row transfer; each query reads at most the
	                        // first row.
	                        stmt.setFetchSize(100);
	                    }
	                    bindKeyPredicate(objClass, idValue, stmt);
	                    SQLResultSet rs = stmt.executeQuery();
	                    try {
		                    // An empty result means no row with this key exists.
		                    if ( !rs.next() ) {
		                        // Classes appear in the result only when at least one of their IDs
		                        // is missing.
		                        if ( !nonExistingObjects.containsKey(objClass) ) {
		                            nonExistingObjects.put( objClass, new HashSet<IDValue>() );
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
     * Adds the ID of each reference of the object's class to the set of the reference's target
     * class. IDs that are null or report isNull are skipped, and references are not filtered by
     * getChangedRefNames.
     */
    private void updateUpsertReferencedIDs( IChangedInst pChangedInst, Map<Class<?>,Set<IDValue>> pUpsertReferencedIDs) {
        ObjInst objInst = pChangedInst.getObjInst();
        Class<?> objClass = objInst.getObjectClass();
        for( RefDef referencedRefDef : mMetaModel.getReferencedClasses(objClass) ) {
            IDValue referencedID = objInst.getReferencedID(referencedRefDef);
            if (referencedID != null && !referencedID.isNull()) {
            Class<?> toClass = referencedRefDef.getToClass();
	            if ( !pUpsertReferencedIDs.containsKey(toClass) ) {
	                pUpsertReferencedIDs.put(toClass, new HashSet<IDValue>());
	            }
	            pUpsertReferencedIDs.get(toClass).add(referencedID) ;
            }
        }
    }
    
    /**
     * Builds one existence query per RefDef pointing at the deleted object's class and joins them
     * with " union " into one statement. Each branch selects its RefDef's string form as a
     * literal, so the rows returned name the references that still point at the deleted ID. Any
     * returned name raises an RI violation listing them as "[ref=...]".
     */
    private void checkReferencingNotExist( IChangedInst pChangedInst ) {
        Class<?> objClass = pChangedInst.getObjInst().getObjectClass();
        IDValue parentID = pChangedInst.getIDValue();
        Map<RefDef,Map<String,Object>> bindings = new HashMap<RefDef, Map<String,Object>>();
        Map<RefDef,String> existsSQLs = new HashMap<RefDef, String>();
        List<Class<?>> referencingClasses = new ArrayList<Class<?>>();
        for( RefDef referencingRefDef : mMetaModel.getReferencingClasses(objClass) ) {
            // Filters rows of the referencing class whose reference equals the deleted object's
            // ID.
            RefFilter refFilter = new RefFilter(referencingRefDef.getRefName(), parentID);
            Class<?> referencingClass = referencingRefDef.getFromClass();
            DBFilter dbfilter = null;
            Map<String, Object> dbfilterbindings = null;
            dbfilter = new DBFilter(mModelMapper, referencingClass, refFilter, referencingRefDef.getRefName());
            dbfilterbindings = dbfilter.getSQLBindings();

            // Quoting makes the RefDef's string form a SQL literal returned in column 1 of this
            // branch.
            String sql = mSQLQueryProvider.getSelectCheckExists( referencingClass, "'"+referencingRefDef+"'", dbfilter );
            existsSQLs.put( referencingRefDef,  sql );
            bindings.put( referencingRefDef, dbfilterbindings );
            referencingClasses.add(referencingClass);
        }
        // With no referencing classes no query runs and the delete is accepted.
        if ( existsSQLs.size() != 0 ) {
            String unionSQL =  StringUtils.join(existsSQLs.values(), " union ");
            Set<String> existingRefNames = new HashSet<String>();
            SQLStmt stmt = new SQLStmt(mConnection, unionSQL);
            try {
                stmt.setFetchSize(100);
                // Bind the parameters of dBFilter
                if ( bindings.size() != 0 ) {
                    // The bindings of all filters go into the one union statement.
                    for ( Map<String,Object> binding : bindings.values() ) {
                        for( Entry<String, Object> entry : binding.entrySet() ) {
                            stmt.setParamValue( entry.getKey(), entry.getValue() );
                        }
                    }
                }

                SQLResultSet rs = stmt.executeQuery();
                try {
	                while( rs.next() ) {
	                    // Column 1 holds the literal label of the branch that matched.
	                    existingRefNames.add( (String)rs.getObject(1) );
	                }
                } finally {
                	rs.close();
                }
            } finally {
                stmt.close();
            }
            if ( existingRefNames.size() != 0 ) {
                StringBuffer buff = new StringBuffer();
                for( String violatedref : existingRefNames ) {
                    buff.append("[");
                    buff.append("ref=").append(violatedref);
                    buff.append("]");
                }
                throw PersistenceRIViolationException.referencingExist(null, pChangedInst.getIDValue().toString(), objClass.getName(), buff.toString() );
            }
        }
    }

    /**
     * Sets the revision written by the next executeDML and copied back by
     * updateInternalPropsAfterCommit.
     */
    void setCurrentRevision( long pCurrentRevision ) {
        this.mCurrentRevision = pCurrentRevision;
    }

    /**
     * Sets the audit date used by the next executeDML and copied back after commit.
     */
    void setTransactionDate(Date pTransactionDate) {
        this.mTransactionDate = pTransactionDate;
    }

	public boolean isUseAuditingInfoFromObjects() {
		return mUseAuditingInfoFromObjects;
	}

	/**
	 * Read by both executeDML and updateInternalPropsAfterCommit, so it is kept unchanged between
	 * those two calls to keep the stored and in-memory audit values in step.
	 */
	public void setUseAuditingInfoFromObjects(boolean pUseAuditingInfoFromObjects) {
		this.mUseAuditingInfoFromObjects = pUseAuditingInfoFromObjects;
	}


}
