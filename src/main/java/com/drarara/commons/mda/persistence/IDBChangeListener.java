/*
 * Contract for a change listener that also tracks whether pending changes exist, notifies
 * dirty-status listeners, exposes pending deletes, updates and inserts as collections of changed
 * instances, answers per-ID questions, and can be paused, resumed and cleared.
 */
package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.objmgr.IChangeListener;
import com.drarara.commons.mda.objmgr.IDValue;

import java.util.Collection;

public interface IDBChangeListener extends IChangeListener {

	public boolean isDirty();

	public void addDirtyStatusChangeListener(IDirtyStatusChangeListener pListener);

	public void removeDirtyStatusChangeListener(IDirtyStatusChangeListener pListener);

	public Collection<IChangedInst> getSortedDeletes();

	public Collection<IChangedInst> getSortedUpdates();

	public Collection<IChangedInst> getSortedInserts();

	public boolean isNewIDValue(IDValue pIDValue);

	public boolean isUpdatedIDValue(IDValue pIDValue);

	public boolean isDeletedIDValue(IDValue pIDValue);

	public void stopListening();

	public void startListening();

	public void resetChanges();
}
