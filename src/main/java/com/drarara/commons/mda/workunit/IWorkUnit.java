package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.core.IMDADomainMetadata;
import com.drarara.commons.mda.core.RealmID;
import com.drarara.commons.mda.objmgr.AbstractFilter;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjMgr;
import com.drarara.commons.mda.objmgr.exception.ObjMgrObjectNotFoundException;
import com.drarara.commons.mda.persistence.IDirtyStatusChangeListener;

import java.io.Closeable;
import java.util.Collection;

/**
 * close() is redeclared without IOException, so callers need no checked exception handling despite
 * Closeable.
 */
public interface IWorkUnit extends INestedPropertyEventManager, Closeable {

	public abstract <T> T getObjectByID(Class<T> pClass, IDValue pIDValue) throws ObjMgrObjectNotFoundException;

	/**
	 * Returns the specified objects matching the specified filter. The filter
	 * can include other referenced objects values.
	 */
	public abstract <T> Collection<T> getObjects(Class<T> pObjectClass, AbstractFilter pFilter);

	/**
	 * Saves the work unit content.
	 */
	public abstract void persist();

	public ObjMgr getObjMgr();

	public IMDADomainMetadata getMetadataProvider();

	public RealmID getRealmID();

	public abstract boolean isDirty();

	public abstract void addDirtyStatusChangeListener(IDirtyStatusChangeListener pListener);

	public abstract void addCloseListener(ICloseListener pListener);

	public abstract void removeCloseListener(ICloseListener pListener);

	public abstract void removeDirtyStatusChangeListener(IDirtyStatusChangeListener pListener);

	/**
	 * Creates a nested work unit. Nested work units are supported only at one
	 * level: a nested work unit cannot create another nested work unit.
	 * 
	 * @throws UnsupportedOperationException If a nested work unit cannot be
	 *                                       created from this work unit.
	 */
	public abstract IWorkUnit createNestedWorkUnit() throws UnsupportedOperationException;

	/**
	 * The nested implementation delegates to createNestedWorkUnit and so always throws.
	 */
	@Deprecated
	public abstract IWorkUnit getOrCreateNestedWorkUnit();

	/**
	 * May return null; the nested implementation always does.
	 */
	public IWorkUnit getNestedWorkUnit();

	public boolean hasNested();

	public boolean isNested();

	@Override
	void close();

	/**
	 * True once close() has run.
	 */
	boolean isClosed();

}
