/*
 * Wires database reading and writing for one branch and edition of an object model. Reads go
 * through a data provider built on a database provider, which DataProviderUtil may customize with
 * a built-in provider. Writes are buffered in a data writer and flushed by persist(). One change
 * listener is shared by the provider, the writer and persist(), which switches its listening on
 * and off around the commit. persist() checks the storage status, runs the writer's DML in one
 * transaction, then passes the sorted inserts, updates and deletes to the optional persistence
 * listener.
 */
package com.drarara.commons.mda.persistence.editioned;

import com.drarara.commons.mda.objmgr.IDataProvider;
import com.drarara.commons.mda.persistence.DBChangeListener;
import com.drarara.commons.mda.persistence.DataProviderUtil;
import com.drarara.commons.mda.persistence.IDBChangeListener;
import com.drarara.commons.mda.persistence.IPersistenceEdition;
import com.drarara.commons.mda.persistence.IPersistenceListener;
import com.drarara.commons.mda.persistence.IPersistenceMgr;
import com.drarara.commons.mda.persistence.IPersistenceStatusProvider;
import com.drarara.commons.mda.persistence.ISelectQueryProvider;
import com.drarara.commons.mda.persistence.PersistenceLock;
import com.drarara.commons.mda.persistence.PersistenceStatus;
import com.drarara.commons.mda.persistence.exception.PersistenceClosedEditionException;
import com.drarara.commons.mda.persistence.exception.PersistenceCommitException;
import com.drarara.commons.mda.persistence.metadata.ModelMapper;
import com.drarara.commons.sql.SQLConversionUtils;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.DBMeta;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

/**
 * Editioned database implementation of {@link IPersistenceMgr}
 * 
 */
public class PersistenceMgr implements IPersistenceMgr {

    /**
     * Passed to both the provider and the writer, so every part reports to the same listener whose
     * state persist() toggles.
     */
    private IDBChangeListener mChangeListener = new DBChangeListener();

    private DBDataWriter mDataWriter;

    private IDataProvider mDataProvider;

    private DataSource mDataSource;

	private IPersistenceListener mPersistenceListener;

	private IPersistenceStatusProvider mPersistenceStatusProvider;

	private PersistenceLock mAuthorizedLock;
   

    /**
     * pEdition supplies the branch and edition IDs given to both provider and writer;
     * pAuthorizedLock is kept for assertWritable in persist().
     */
    public PersistenceMgr(ModelMapper pModelMapper, DataSource pDataSource, IDataProvider pBuiltInProvider, List<Class<?>> pBuiltInOnlyClasses, IPersistenceEdition pEdition, IPersistenceStatusProvider pPersistenceStatusProvider, String pCurrentUser, PersistenceLock pAuthorizedLock) {
        SQLQueryProvider sqlQueryProvider = new SQLQueryProvider(pModelMapper);
        mDataSource = pDataSource;
		mPersistenceStatusProvider = pPersistenceStatusProvider;

        // The provider and the writer share one SQLQueryProvider built from the same mapper.
        DBDataProvider dbDataProvider = new DBDataProvider(mChangeListener, pModelMapper, mDataSource, pEdition.getBranchID(), pEdition
                .getEditionID(), sqlQueryProvider);
        mDataProvider = DataProviderUtil.customizeDataProvider(pModelMapper.getMetaModel(), dbDataProvider, pBuiltInProvider, pBuiltInOnlyClasses);

        mDataWriter = new DBDataWriter(pBuiltInProvider, mChangeListener, pModelMapper, pEdition.getBranchID(), pEdition.getEditionID(), pCurrentUser, sqlQueryProvider);

        // Listening starts only after the provider and the writer exist.
        mChangeListener.startListening();
        
        mAuthorizedLock = pAuthorizedLock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IPersistenceListener getPersistenceListener() {
        return mPersistenceListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPersistenceListener(IPersistenceListener pPersistenceListener) {
        mPersistenceListener = pPersistenceListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void persist() {
		// Fails before any connection is taken when the storage is closed, or locked under a
		// different lock.
		assertWritable(mAuthorizedLock);
        Connection connection = SQLUtils.getConnection(mDataSource);
        try {
            boolean autocommit;
            try {
                // Saved so the original mode can be restored after a successful commit.
                autocommit = connection.getAutoCommit();
                connection.setAutoCommit(false);
            } catch (SQLException sqle) {
                throw PersistenceCommitException.setAutoCommitFailed(sqle, false);
            }

            // Off while the DML runs; the inner finally turns it back on whether the commit
            // succeeds or fails.
            mChangeListener.stopListening();

            try {
                try {
                    // The revision comes from the database sequence and the date from the database
                    // clock, both read on this connection before the writer executes its DML.
                    mDataWriter.setCurrentRevision(getNextRevisionValue(connection));
                    mDataWriter.setTransactionDate(getNextTransactionDate(connection));
                    mDataWriter.executeDML(connection);
                    connection.commit();
                } catch (Exception e) {
                    // Built before the rollback so the commit error is rethrown, unless the
                    // rollback itself fails, in which case that error is thrown instead.
                    PersistenceCommitException commitfailed = PersistenceCommitException.commitFailed(e);
                    try {
                        connection.rollback();
                    } catch (SQLException sqle) {
                        throw PersistenceCommitException.rollbackFailed(sqle);
                    }

                    throw commitfailed;
                }

                // On only while the writer refreshes its internal properties after the commit. It
                // is off again while the change lists are read and reset.
                mChangeListener.startListening();

                mDataWriter.updateInternalPropsAfterCommit();

                mChangeListener.stopListening();

                if (mPersistenceListener != null) {
                    // Passes new list copies, so the persistence listener keeps its own lists
                    // apart from the reset that follows.
                    mPersistenceListener.changesPersisted(new ArrayList<>(mChangeListener.getSortedInserts()), new ArrayList<>(
                            mChangeListener.getSortedUpdates()), new ArrayList<>(mChangeListener.getSortedDeletes()));
                }
                mChangeListener.resetChanges();
            } finally {
                mChangeListener.startListening();
            }

            try {
                connection.setAutoCommit(autocommit);
            } catch (SQLException sqle) {
                throw PersistenceCommitException.setAutoCommitFailed(sqle, autocommit);
            }
        } finally {
            // Closes the connection on every path, including the exceptions thrown above.
            SQLUtils.close(connection);
        }

    }

    /**
     * WRITABLE passes. LOCKED passes only when pAuthorizedLock is non-null and equals the
     * provider's current lock. CLOSED always throws, and any other status passes.
     */
    public void assertWritable(PersistenceLock pAuthorizedLock) {
		PersistenceStatus status = mPersistenceStatusProvider.getPersistenceStatus();
		switch (status) {
			case WRITABLE:
				break;
			case LOCKED:
				if(pAuthorizedLock != null && pAuthorizedLock.equals(mPersistenceStatusProvider.getPersistenceLock())) {
					break;
				}
				throw PersistenceClosedEditionException.persistDeniedPersistenceStorageNotWritable(null);
			case CLOSED:
				throw PersistenceClosedEditionException.persistDeniedPersistenceStorageNotWritable(null);
			default:
				break;
		}
	}

    /**
     * @return the changeListener
     */
    @Override
    public IDBChangeListener getChangeListener() {
        return mChangeListener;
    }

    /**
     * @return the dataProvider
     */
    @Override
    public IDataProvider getDataProvider() {
        return mDataProvider;
    }

    private Date getNextTransactionDate(Connection pConnection) {
        return SQLConversionUtils.sqlTimestamp2UtilDate(DBMeta.getDialect(pConnection).getTimeStamp(pConnection));
    }

    private Long getNextRevisionValue(Connection pConnection) {

        // longValueExact throws ArithmeticException when the sequence value does not fit exactly
        // in a long.
        return DBMeta.getMeta(pConnection).getDialect().nextSeqVal(pConnection, ISelectQueryProvider.REVISION_SEQUENCE).longValueExact();
    }

    @Override
    public boolean isUseAuditingInfoFromObjects() {
        // The flag lives in the writer; this manager only delegates both reading and setting it.
        return mDataWriter.isUseAuditingInfoFromObjects();
    }

    @Override
    public void setUseAuditingInfoFromObjects(boolean pUseAuditingInfoFromObjects) {
        mDataWriter.setUseAuditingInfoFromObjects(pUseAuditingInfoFromObjects);
    }

}
