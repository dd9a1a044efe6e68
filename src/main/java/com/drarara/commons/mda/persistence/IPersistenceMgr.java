package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.objmgr.IDataProvider;

public interface IPersistenceMgr {

	public IPersistenceListener getPersistenceListener();

	public void setPersistenceListener(IPersistenceListener pListener);

	/**
	 * Writes pending changes. Per IPersistenceListener, the registered listener is called only
	 * after persisting succeeds.
	 */
	public void persist();

	public IDBChangeListener getChangeListener();

	public IDataProvider getDataProvider();
	
	/**
	 * Boolean value indicating whether the Persistance Mgr should use Auditing Info from the 
	 * objects or generate it and override it. 
	 * 
	 * @param pUseAuditingInfoFromObjects
	 */
	public void setUseAuditingInfoFromObjects(boolean pUseAuditingInfoFromObjects);
	public boolean isUseAuditingInfoFromObjects();
}
