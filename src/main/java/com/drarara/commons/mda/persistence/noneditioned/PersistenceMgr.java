/*
 * Reads and writes model objects in a relational database and commits each batch of pending
 * changes as one transaction. The constructor builds a DBDataProvider for reads and a DBDataWriter
 * for DML. Both share one SQLQueryProvider and one change listener, which begins listening once
 * both exist. persist checks the storage status and opens a connection with autocommit off. It
 * stamps the writer with a sequence revision and a database timestamp, runs its DML and commits or
 * rolls back. It then reports the recorded inserts, updates and deletes to the optional
 * persistence listener and resets them.
 */
package com.drarara.commons.mda.persistence.noneditioned;

import com.drarara.commons.mda.objmgr.IDataProvider;
import com.drarara.commons.mda.persistence.DBChangeListener;
import com.drarara.commons.mda.persistence.DataProviderUtil;
import com.drarara.commons.mda.persistence.IDBChangeListener;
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

public class PersistenceMgr implements IPersistenceMgr {

	/**
	 * Passed to both the data provider and the data writer, so the changes persist reports are the
	 * ones gathered through either of them.
	 */
	private IDBChangeListener mChangeListener = new DBChangeListener();
	private DBDataWriter mDataWriter;
	private IDataProvider mDataProvider;
	private DataSource mDataSource;
	private IPersistenceListener mPersistenceListener;
	private IPersistenceStatusProvider mPersistenceStatusProvider;
	private PersistenceLock mAuthorizedLock;

	public PersistenceMgr(ModelMapper pModelMapper, DataSource pDataSource,
			IDataProvider pBuiltInProvider, List<Class<?>> pBuiltInOnlyClasses,
			IPersistenceStatusProvider pPersistenceStatusProvider,
			String pCurrentUser, PersistenceLock pAuthorizedLock) {
		SQLQueryProvider sqlQueryProvider = new SQLQueryProvider(pModelMapper);
		mDataSource = pDataSource;
		mPersistenceStatusProvider = pPersistenceStatusProvider;
		DBDataProvider dbDataProvider = new DBDataProvider(mChangeListener,
				pModelMapper, mDataSource, sqlQueryProvider);
		// Reads go through whatever DataProviderUtil composes from the database provider, the
		// built-in provider and the built-in-only class list, not through dbDataProvider directly.
		mDataProvider = DataProviderUtil.customizeDataProvider(
				pModelMapper.getMetaModel(), dbDataProvider, pBuiltInProvider,
				pBuiltInOnlyClasses);
		mDataWriter = new DBDataWriter(pBuiltInProvider, mChangeListener,
				pModelMapper, pCurrentUser, sqlQueryProvider);
		mChangeListener.startListening();
		// The lock held by this manager; persist hands it to assertWritable, so a LOCKED storage
		// accepts writes only when this lock equals the provider's current lock.
		mAuthorizedLock = pAuthorizedLock;
	}

	@Override
	public IPersistenceListener getPersistenceListener() {
		return mPersistenceListener;
	}

	@Override
	public void setPersistenceListener(IPersistenceListener pPersistenceListener) {
		mPersistenceListener = pPersistenceListener;
	}

	@Override
	public void persist() {
		// Checked before a connection is taken, so a denied persist opens nothing.
		assertWritable(mAuthorizedLock);
		Connection connection = SQLUtils.getConnection(mDataSource);
		try {
			// Saved so the connection's autocommit mode can be put back; that restore runs only
			// when the whole commit block finishes without an exception.
			boolean autocommit;
			try {
				autocommit = connection.getAutoCommit();
				connection.setAutoCommit(false);
			} catch (SQLException sqle) {
				throw PersistenceCommitException.setAutoCommitFailed(sqle,
						false);
			}
			// Listening is paused while the writer runs its DML; the finally below turns it back
			// on whether the commit succeeds or fails.
			mChangeListener.stopListening();
			try {
				try {
					// The revision comes from the REVISION_SEQUENCE sequence and the date from the
					// database, both on this connection, so every row written in this transaction
					// gets the same revision and timestamp.
					mDataWriter.setCurrentRevision(getNextRevisionValue(
							connection));
					mDataWriter.setTransactionDate(
							getNextTransactionDate(connection));
					mDataWriter.executeDML(connection);
					connection.commit();
				} catch (Exception e) {
					// Built before the rollback; if the rollback itself fails, rollbackFailed is
					// thrown instead and this exception is dropped.
					PersistenceCommitException commitfailed = PersistenceCommitException
							.commitFailed(e);
					try {
						connection.rollback();
					} catch (SQLException sqle) {
						throw PersistenceCommitException.rollbackFailed(sqle);
					}
					throw commitfailed;
				}
				// Listening is on only while updateInternalPropsAfterCommit runs, then off again
				// while the recorded changes are read and reset.
				mChangeListener.startListening();
				mDataWriter.updateInternalPropsAfterCommit();
				mChangeListener.stopListening();
				if (mPersistenceListener != null) {
					// The ArrayList copies are what the listener keeps, so they do not change when
					// resetChanges runs next.
					mPersistenceListener.changesPersisted(
							new ArrayList<>(
									mChangeListener.getSortedInserts()),
							new ArrayList<>(
									mChangeListener.getSortedUpdates()),
							new ArrayList<>(
									mChangeListener.getSortedDeletes()));
				}
				// Reached only after a successful commit, so a failed persist leaves the recorded
				// changes in place.
				mChangeListener.resetChanges();
			} finally {
				mChangeListener.startListening();
			}
			try {
				connection.setAutoCommit(autocommit);
			} catch (SQLException sqle) {
				throw PersistenceCommitException
						.setAutoCommitFailed(sqle,
								autocommit);
			}
		} finally {
			SQLUtils.close(connection);
		}
	}

	/**
	 * WRITABLE passes. LOCKED passes only with a non-null lock equal to the provider's current
	 * lock. CLOSED always throws. Any other status falls to default and passes.
	 */
	public void assertWritable(PersistenceLock pAuthorizedLock) {
		PersistenceStatus status = mPersistenceStatusProvider
				.getPersistenceStatus();
		switch (status) {
		case WRITABLE:
			break;
		case LOCKED:
			if (pAuthorizedLock == null || !pAuthorizedLock.equals(
					mPersistenceStatusProvider.getPersistenceLock())) {
				throw PersistenceClosedEditionException
						.persistDeniedPersistenceStorageNotWritable(null);
			}
			break;
        case CLOSED:
			throw PersistenceClosedEditionException
					.persistDeniedPersistenceStorageNotWritable(null);
		default:
			break;
		}

	}

	@Override
	public IDBChangeListener getChangeListener() {
		return mChangeListener;
	}

	@Override
	public IDataProvider getDataProvider() {
		return mDataProvider;
	}

	private Date getNextTransactionDate(Connection pConnection) {
		// The timestamp comes from the database through its dialect, not from the JVM clock.
		return SQLConversionUtils
				.sqlTimestamp2UtilDate(DBMeta.getDialect(pConnection).getTimeStamp(pConnection));
	}

	private Long getNextRevisionValue(Connection pConnection) {
		// longValueExact throws ArithmeticException if the sequence value does not fit a long
		// exactly.
		return DBMeta.getMeta(pConnection).getDialect().nextSeqVal(pConnection,
				ISelectQueryProvider.REVISION_SEQUENCE).longValueExact();
	}

	@Override
	public boolean isUseAuditingInfoFromObjects() {
		return mDataWriter.isUseAuditingInfoFromObjects();
	}

	@Override
	public void setUseAuditingInfoFromObjects(boolean pUseAuditingInfoFromObjects) {
		mDataWriter.setUseAuditingInfoFromObjects(pUseAuditingInfoFromObjects);
	}

}
