/*
 * Builds work units for one realm of the example domain. Each createWorkUnit call wires a fresh
 * persistence manager, object manager and nested-property event manager over the realm's shared
 * domain metadata and data source. The persistence manager's change listener and the event manager
 * are registered on the object manager before the work unit is assembled from all of them. The
 * one-argument overload delegates with a null lock.
 */
package com.drarara.commons.mda.example;

import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.core.IMDARealm;
import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.events.AnnotationDependencyProvider;
import com.drarara.commons.mda.objmgr.events.PojoNestedPropertyEventManager;
import com.drarara.commons.mda.objmgr.inmem.InMemoryDataProvider;
import com.drarara.commons.mda.persistence.AlwaysWritableStatusProvider;
import com.drarara.commons.mda.persistence.PersistenceLock;
import com.drarara.commons.mda.persistence.noneditioned.PersistenceMgr;
import com.drarara.commons.mda.workunit.IWorkUnit;
import com.drarara.commons.mda.workunit.WorkUnit;

import java.util.List;

import javax.sql.DataSource;

/**
 * A realm of the example domain: its work units persist to the example's database, without
 * editions.
 */
public class ExampleRealm implements IMDARealm {

	private final RealmID mRealmID;

	/**
	 * Shared by every work unit this realm creates; it supplies both the model mapper and the
	 * metamodel.
	 */
	private final IMDADomainMetadata mDomainMetaData;

	private final DataSource mDataSource;

	public ExampleRealm(RealmID pRealmID, IMDADomainMetadata pDomainMetaData, DataSource pDataSource) {
		mRealmID = pRealmID;
		mDomainMetaData = pDomainMetaData;
		mDataSource = pDataSource;
	}

	/**
	 * @param pCurrentUser the user written into the audit columns.
	 */
	@Override
	public WorkUnit createWorkUnit(String pCurrentUser, PersistenceLock pPersistenceLock) {
		// new objects take their IDs from an in-memory provider
		PersistenceMgr pm = new PersistenceMgr(mDomainMetaData.getModelMapper(), mDataSource,
				new InMemoryDataProvider(mDomainMetaData.getMetaModel()), List.of(), new AlwaysWritableStatusProvider(),
				pCurrentUser, pPersistenceLock);
		// The object manager takes its data provider from the persistence manager just built, not
		// from a second provider, and is tagged with this realm's ID.
		ObjMgr om = new ObjMgr(mDomainMetaData.getMetaModel(), pm.getDataProvider(), false, mRealmID);
		// The listener is registered before the work unit is returned, so changes made through the
		// object manager are reported to the persistence manager from the start.
		om.registerChangeListener(pm.getChangeListener());
		PojoNestedPropertyEventManager events = new PojoNestedPropertyEventManager(new AnnotationDependencyProvider());
		om.registerPojoListener(events);
		return new WorkUnit(mDomainMetaData, pm, om, events);
	}

	@Override
	public IWorkUnit createWorkUnit(String pCurrentUser) {
		// The null lock is forwarded unchanged to the persistence manager by the two-argument
		// overload.
		return createWorkUnit(pCurrentUser, null);
	}

	@Override
	public IMDADomainMetadata getDomainMetaData() {
		return mDomainMetaData;
	}

	@Override
	public RealmID getRealmID() {
		return mRealmID;
	}
}
