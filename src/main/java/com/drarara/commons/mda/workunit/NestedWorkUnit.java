/*
 * Work unit that runs inside a parent work unit. It has its own object manager and its own change
 * listener and event manager. Reads go through a data provider that combines the parent's objects
 * with the changes recorded locally. persist() hands the recorded inserts, updates and deletes to
 * a writer, which applies them to the parent's object manager. Nesting stops at one level, and
 * every nested-creation method throws.
 */
package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.objmgr.AbstractFilter;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.events.AnnotationDependencyProvider;
import com.drarara.commons.mda.objmgr.events.PojoNestedPropertyEventManager;
import com.drarara.commons.mda.persistence.DBChangeListener;

import java.util.Collection;

class NestedWorkUnit extends AbstractWorkUnit {

	private WorkUnit mParentWorkUnit;
	private ObjMgr mObjMgr;
	private IMDADomainMetadata mMetadataProvider;
	private NestedWorkUnitDataWriter mDataWriter;

	/**
	 * Package-private, so only code in this package builds nested units from a parent WorkUnit.
	 */
	NestedWorkUnit(WorkUnit pParentWorkUnit) {
		// Nested work unit holds no lock on the database: it is part of the parent work unit
		super(new DBChangeListener(), new PojoNestedPropertyEventManager(new AnnotationDependencyProvider()));
		this.mParentWorkUnit = pParentWorkUnit;
		this.mMetadataProvider = mParentWorkUnit.getMetadataProvider();
		// Must run after mMetadataProvider is set, because initWorkUnit reads the meta model
		// through it.
		initWorkUnit();
	}

	private void initWorkUnit() {
		// The provider and the writer share this unit's change listener. What the nested unit
		// records is therefore what both reads and persist see.
		NestedWorkUnitDataProvider dataProvider = new NestedWorkUnitDataProvider(mParentWorkUnit, getDBChangeListener());
		mDataWriter = new NestedWorkUnitDataWriter(mParentWorkUnit.getMetadataProvider(), mParentWorkUnit.getObjMgr(), getDBChangeListener());
		// nested object manager has same realm id as parent object manager
		mObjMgr = new ObjMgr(mMetadataProvider.getMetaModel(), dataProvider, false, mParentWorkUnit.getObjMgr().getRealmID());
		// The listener is registered and only then started, so changes made in the nested object
		// manager from here on are recorded as inserts, updates or deletes.
		mObjMgr.registerChangeListener(getDBChangeListener());
		getDBChangeListener().startListening();
		mObjMgr.registerPojoListener(getNestedPropertyEventManager());
	}

	@Override
	public final IMDADomainMetadata getMetadataProvider() {
		return mMetadataProvider;
	}

	@Override
	public <T> T getObjectByID(Class<T> pClass, IDValue pIDValue) {
		return mObjMgr.getObjectByID(pClass, pIDValue);
	}

	@Override
	public <T> Collection<T> getObjects(Class<T> pObjectClass, AbstractFilter pFilter) {
		return mObjMgr.getObjects(pObjectClass, pFilter);
	}

	@Override
	public final void persist() {
		// Changes go into the parent's object manager. The parent work unit then holds them and
		// persists them through its own persist.
		mDataWriter.persistInParentObjectMgr();
	}

	@Override
	public ObjMgr getObjMgr() {
		return mObjMgr;
	}

	@Override
	public RealmID getRealmID() {
		// this is the parent OM RealmID
		return mObjMgr.getRealmID();
	}

	@Override
	public IWorkUnit createNestedWorkUnit() throws UnsupportedOperationException {
		// Because of this, getOrCreateNestedWorkUnit also throws, and getNestedWorkUnit always
		// returns null.
		throw new UnsupportedOperationException("Nested work unit are supported only at one level");
	}

	@Override
	public IWorkUnit getOrCreateNestedWorkUnit() {
		return createNestedWorkUnit();
	}

	@Override
	public IWorkUnit getNestedWorkUnit() {
		return null;
	}

	@Override
	public boolean hasNested() {
		return false;
	}

	@Override
	public boolean isNested() {
		return true;
	}

}
