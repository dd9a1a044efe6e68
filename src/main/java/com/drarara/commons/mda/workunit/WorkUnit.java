package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.objmgr.AbstractFilter;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.IDataProvider;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.events.PojoNestedPropertyEventManager;
import com.drarara.commons.mda.persistence.IPersistenceMgr;
import com.drarara.commons.util.lang.Assert;

import java.util.Collection;

/**
 * Work unit. A work unit represents a logical unit of work that can be persisted.
 *
 */
public class WorkUnit extends AbstractWorkUnit {

	/** Persistence manager associated with this work unit. */
	private IPersistenceMgr mPersistenceMgr;

	/** Metadata provider. */
	private IMDADomainMetadata mMetadataProvider;

	/** Object manager. */
	private ObjMgr mObjMgr;

	/** Nested work unit if any. */
	private NestedWorkUnit mNestedWorkUnit = null;

	/**
	 * Constructor.
	 * 
	 * @param pMetadataProvider metadata provider.
	 * @param pPersistenceMgr persistence manager
	 * @param pObjMgr object manager.
	 * @param pNestedPropertyEventManager an event manager for nested properties
	 */
	public WorkUnit(IMDADomainMetadata pMetadataProvider, IPersistenceMgr pPersistenceMgr, ObjMgr pObjMgr,
			PojoNestedPropertyEventManager pNestedPropertyEventManager) {
		// The persistence manager must be non-null, because its change listener is handed to the
		// superclass before any field is set.
		super(pPersistenceMgr.getChangeListener(), pNestedPropertyEventManager);
		mMetadataProvider = pMetadataProvider;
		mObjMgr = pObjMgr;
		mPersistenceMgr = pPersistenceMgr;
	}

	/**
	 * Asserts this workunit is not closed.
	 */
	/* package */void assertNotClosed() {
		Assert.assertState(!isClosed(), "Workunit should not be closed");
	}

	/**
	 * Creates a nested work unit. Only one nested work unit can be open at a time.
	 * 
	 * @return a nested work unit.
	 */
	@Override
	public NestedWorkUnit createNestedWorkUnit() throws UnsupportedOperationException {
		// Only one nested unit may be open at a time, so this assertion fails until the previous
		// nested unit has been closed.
		Assert.assertState(mNestedWorkUnit == null,
				"Multiple nested IWorkUnit not supported. Close the previously created nested work unit");
		mNestedWorkUnit = new NestedWorkUnit(this);
		// Clearing the field on close lets a new nested unit be created and lets persist() pass
		// its nested-unit check again.
		mNestedWorkUnit.addCloseListener(new ICloseListener() {
			@Override
			public void handleClose(CloseEvent pEvent) {
				mNestedWorkUnit = null;
			}
		});
		return mNestedWorkUnit;
	}

	/**
	 * Return the nested work unit, and creates one if necessary.
	 * 
	 * @see #hasNested() does not alter the work unit if no nested work unit has already been created.
	 * 
	 * @return a nested work unit.
	 */
	@Override
	public NestedWorkUnit getOrCreateNestedWorkUnit() {
		// Reuses an open nested unit, because calling createNestedWorkUnit() while one exists
		// would fail its assertion.
		if (mNestedWorkUnit == null) {
			mNestedWorkUnit = createNestedWorkUnit();
		}
		return mNestedWorkUnit;
	}

	/**
	 * Return the nested work unit, or {@code null} if unassigned.
	 * 
	 * @see #getOrCreateNestedWorkUnit()
	 * 
	 * @return a nested work unit.
	 */
	@Override
	public IWorkUnit getNestedWorkUnit() {
		return mNestedWorkUnit;
	}

	/**
	 * Returns the data provider.
	 * 
	 * @return the IDataProvider.
	 */
	/* package */IDataProvider getDataProvider() {
		return mPersistenceMgr.getDataProvider();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drarara.commons.mda.workunit.IWorkUnit#getObjMgr()
	 */
	@Override
	public ObjMgr getObjMgr() {
		return mObjMgr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drarara.commons.mda.workunit.IWorkUnit#getMetadataProvider()
	 */
	@Override
	public final IMDADomainMetadata getMetadataProvider() {
		return mMetadataProvider;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drarara.commons.mda.workunit.IWorkUnit#getObjectByID(java.lang.Class, com.drarara.commons.mda.objmgr.IDValue)
	 */
	@Override
	public <T> T getObjectByID(Class<T> pClass, IDValue pIDValue) {
		return mObjMgr.getObjectByID(pClass, pIDValue);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drarara.commons.mda.workunit.IWorkUnit#getObjects(java.lang.Class, com.drarara.commons.mda.objmgr.AbstractFilter)
	 */
	@Override
	public <T> Collection<T> getObjects(Class<T> pObjectClass, AbstractFilter pFilter) {
		return mObjMgr.getObjects(pObjectClass, pFilter);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drarara.commons.mda.workunit.IWorkUnit#persist()
	 */
	@Override
	public final void persist() {
		assertNotClosed();
		// Persisting is refused while a nested unit is open. The close listener set in
		// createNestedWorkUnit() clears this field.
		Assert.assertState(mNestedWorkUnit == null, "Nested IWorkUnit still running. Close nested IWorkUnit first.");
		mPersistenceMgr.persist();
	}

	public IPersistenceMgr getPersistenceMgr() {
		return mPersistenceMgr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.drarara.commons.mda.workunit.IWorkUnit#getRealmID()
	 */
	@Override
	public RealmID getRealmID() {
		// The realm comes from the object manager, not from the persistence manager.
		return mObjMgr.getRealmID();
	}

	/**
	 * @return <code>false</code>
	 * @see com.drarara.commons.mda.workunit.IWorkUnit#isNested()
	 */
	@Override
	public boolean isNested() {
		// A top-level work unit is never nested, even when it owns a nested unit.
		return false;
	}

	@Override
	public boolean hasNested() {
		if (mNestedWorkUnit != null) {
			return true;
		} else {
			return false;
		}
	}
}
