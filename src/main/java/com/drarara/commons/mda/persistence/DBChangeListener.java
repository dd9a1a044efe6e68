package com.drarara.commons.mda.persistence;

import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjInst;
import com.drarara.commons.mda.objmgr.ObjMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB change listener that tracks the changes per object
 */
public class DBChangeListener implements IDBChangeListener
{
	private static Logger sLogger = LoggerFactory.getLogger(DBChangeListener.class);

	/**
	 * One bucket per kind of change, keyed by IDValue. The rules below keep an ID in at most one
	 * of creates and deletes; a created object may also have a second-pass update.
	 */
	private Map<IDValue, ChangedInst> mCreatedObjects = new HashMap<>();
	private Map<IDValue, ChangedInst> mUpdatedObjects = new HashMap<>();
	private Map<IDValue, ChangedInst> mDeletedObjects = new HashMap<>();

	/**
	 * Sorted views of the same ChangedInst objects as the maps. TreeSet order and removal rely on
	 * ChangedInst's natural ordering, so an entry must be removed from its map and its set
	 * together.
	 */
	private SortedSet<IChangedInst> mSortedInserts = new TreeSet<>();
	private SortedSet<IChangedInst> mSortedUpdates = new TreeSet<>();
	private SortedSet<IChangedInst> mSortedDeletes = new TreeSet<>();

	boolean mListening = false;
	/**
	 * Stamped on every new ChangedInst and incremented after every event, even an ignored one. It
	 * restarts at 0 only in resetChanges.
	 */
	int mEventSequence = 0;

	private List<IDirtyStatusChangeListener> mDirtyListeners = new ArrayList<>();
	private boolean mLastNotifiedDirtyState = false;

	@Override
	public void startListening()
	{
		if (!mListening)
		{
			mListening = true;
		}
	}

	@Override
	public void stopListening()
	{
		mListening = false;
	}

	@Override
	public boolean isListening()
	{
		return mListening;
	}

	@Override
	public void objectCreated(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pIDValue)
	{
		if (sLogger.isTraceEnabled())
			sLogger.trace("Object created \"{}\"", pIDValue, pIDValue);

		ChangedInst ci = new ChangedInst(pObjMgr, pObjInst, pIDValue, mEventSequence);

		mCreatedObjects.put(pIDValue, ci);
		mSortedInserts.add(ci);

		mEventSequence++;
		notifyDirtyChange();
	}

	/**
	 * Fires only when the dirty state actually flips. The last notified state is stored after all
	 * listeners have run, so a throwing listener causes the same transition to be reported again
	 * on the next event.
	 */
	private void notifyDirtyChange()
	{
		boolean wasDirty = mLastNotifiedDirtyState;
		boolean isDirty = isDirty();

		if (wasDirty != isDirty)
		{
			// Notify client(s) of the state change
			DirtyStatusChangeEvent ev = new DirtyStatusChangeEvent(wasDirty, isDirty);

			for (IDirtyStatusChangeListener listener : mDirtyListeners)
			{
				listener.dirtyStatusChange(ev);
			}

			mLastNotifiedDirtyState = isDirty;
		}
	}

	@Override
	public void objectRemoved(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pIDValue)
	{
		if (sLogger.isTraceEnabled())
			sLogger.trace("Object removed \"{}\"", pIDValue, pIDValue);

		if (!mCreatedObjects.containsKey(pIDValue) && !mUpdatedObjects.containsKey(pIDValue))
		{
			ChangedInst ci = new ChangedInst(pObjMgr, pObjInst, pIDValue, mEventSequence);

			mDeletedObjects.put(pIDValue, ci);
			mSortedDeletes.add(ci);
		}


		if (mCreatedObjects.containsKey(pIDValue))
		{
			// If an object is created and removed, there is no need to pass prop changes
			ChangedInst ci = mCreatedObjects.get(pIDValue);
			mSortedInserts.remove(ci);
			mCreatedObjects.remove(pIDValue);
			
			if (mUpdatedObjects.containsKey(pIDValue))
			{
				ChangedInst ciu = mUpdatedObjects.get(pIDValue);
				mSortedUpdates.remove(ciu);
				mUpdatedObjects.remove(pIDValue);
			}
		}
		else
		{
			// An object that was updated has since been removed.  If the client
			// RV's, we need to indicate the object was removed.

			if (mUpdatedObjects.containsKey(pIDValue))
			{
				ChangedInst ciu = mUpdatedObjects.get(pIDValue);
				mSortedUpdates.remove(ciu);
				mUpdatedObjects.remove(pIDValue);

				// Remove the prop and ref changes from the update and
				// make into a delete
				ChangedInst ci = new ChangedInst(pObjMgr, pObjInst, pIDValue, mEventSequence);
				
				mDeletedObjects.put(pIDValue, ci);
				mSortedDeletes.add(ci);
			}

		}

		mEventSequence++;
		notifyDirtyChange();
	}

	@Override
	public void propertyChanged(ObjMgr pObjMgr, ObjInst pObjInst, IDValue pIDValue, String pPropName,
			Object pOldPropVal, Object pNewPropVal)
	{
		if (sLogger.isTraceEnabled())
			sLogger.trace("Prop \"{}\" changed on object \"{}\": \"{}\" => \"{}\"", pPropName, pIDValue, pOldPropVal,
					pNewPropVal);

		// Changes on an object already marked deleted fall through every branch and are ignored.
		if (mCreatedObjects.containsKey(pIDValue))
		{
			// An object that was previously created.  Leave it in the creates
			// bucket with new prop value.
			mCreatedObjects.get(pIDValue).setPropVal(pPropName, pOldPropVal, pNewPropVal);
		}
		else if (mUpdatedObjects.containsKey(pIDValue))
		{
			// If the object has already been updated (and not created prior
			// to last version) just append the prop change
			mUpdatedObjects.get(pIDValue).setPropVal(pPropName, pOldPropVal, pNewPropVal);
		}
		else if (!mDeletedObjects.containsKey(pIDValue))
		{
			// This object was not already updated or created, this is a net
			// new update.

			ChangedInst ci = new ChangedInst(pObjMgr, pObjInst, pIDValue, mEventSequence);
			ci.setPropVal(pPropName, pOldPropVal, pNewPropVal);

			mUpdatedObjects.put(pIDValue, ci);
			mSortedUpdates.add(ci);
		}

		mEventSequence++;
		notifyDirtyChange();
	}

	@Override
	public void referenceChanged(ObjMgr pObjMgr, ObjInst pFromObjInst, IDValue pFromIDValue, String pReferenceName,
			IDValue pOldToIDValue, IDValue pNewToIDValue)
	{
		if (sLogger.isTraceEnabled())
			sLogger.trace("Ref \"{}\" changed on object \"{}\": \"{}\" => \"{}\"", pReferenceName, pFromIDValue,
					pOldToIDValue, pNewToIDValue);

		if (mCreatedObjects.containsKey(pFromIDValue))
		{
			// An object that was previously created.  Leave it in the creates
			// bucket with new ref value.

			boolean refUpdateRequires2Pass = false;

			// A null target is never a key in the creates map, so it is set at insert time.
			if (mCreatedObjects.containsKey(pNewToIDValue))
			{
				// The object being referenced was also created.  Check to see
				// if it was created AFTER the object that is making the update
				// in which case we also have to add this to the updates, for a
				// second pass after all objects have been inserted into the
				// database
				int referencedEventSeq = mCreatedObjects.get(pNewToIDValue).getEventSequence();
				int referencingEventSeq = mCreatedObjects.get(pFromIDValue).getEventSequence();

				if (referencedEventSeq > referencingEventSeq)
				{
					// The object being referenced was created after the
					// object making the reference, so we need to make a note
					// in the updates to link the object being created later
					// to the object during a secondary update pass
					refUpdateRequires2Pass = true;
				}
			}

			if (!refUpdateRequires2Pass)
			{
				// The object being referenced was created before the object
				// making the reference, so we know the primary key for the ref
				// can be set at INSERT time
				ChangedInst insertCI = mCreatedObjects.get(pFromIDValue);
				insertCI.setRefVal(pReferenceName, pOldToIDValue, pNewToIDValue);

				// If the object had a prior ref change (because it is being
				// created out of order), remove the ref change from the update
				ChangedInst secondPassCI = mUpdatedObjects.get(pFromIDValue);
				// A second-pass update left with no changes is dropped, so no empty UPDATE
				// remains.
				if(secondPassCI != null)
				{
					// Remove the ref bindings from the 2 pass update
					secondPassCI.removeRefChange(pReferenceName);

					// If the 2 pass object now has no changes, remove it from
					// the updates
					if(!secondPassCI.hasChanges())
					{
						mUpdatedObjects.remove(pFromIDValue);
						mSortedUpdates.remove(secondPassCI);
					}
				}
			}
			else
			{
				// We need to update the temp ID when the object being
				// referenced is created at the end of the transaction
				
				// Remove the FK setting from the insert
				ChangedInst insertCI = mCreatedObjects.get(pFromIDValue);
				insertCI.removeRefChange(pReferenceName);
				

				// Create an update to make a note to do it later
				ChangedInst secondPassCI = mUpdatedObjects.get(pFromIDValue);
				
				// One second-pass update per object holds all of its deferred references.
				if (secondPassCI == null)
				{
					// Make a note of the update with a flag set for a 2 pass
					// update
					
					secondPassCI = new ChangedInst(pObjMgr, pFromObjInst, pFromIDValue, mEventSequence);
					secondPassCI.setSecondPass(true);

					
					mUpdatedObjects.put(pFromIDValue, secondPassCI);
					mSortedUpdates.add(secondPassCI);
				}
				
				secondPassCI.setRefVal(pReferenceName, pOldToIDValue, pNewToIDValue);
			}
		}
		else if (mUpdatedObjects.containsKey(pFromIDValue))
		{
			// If the object has already been updated (and not created prior
			// to last version) just append the ref change
			mUpdatedObjects.get(pFromIDValue).setRefVal(pReferenceName, pOldToIDValue, pNewToIDValue);
		}
		else if (!mDeletedObjects.containsKey(pFromIDValue))
		{
			// This object was not already updated or created, this is a net
			// new update.

			ChangedInst ci = new ChangedInst(pObjMgr, pFromObjInst, pFromIDValue, mEventSequence);
			ci.setRefVal(pReferenceName, pOldToIDValue, pNewToIDValue);

			mUpdatedObjects.put(pFromIDValue, ci);
			mSortedUpdates.add(ci);
		}

		mEventSequence++;
		notifyDirtyChange();
	}

	
	@Override
	public void resetChanges()
	{
		mCreatedObjects.clear();
		mUpdatedObjects.clear();
		mDeletedObjects.clear();
		
		mSortedInserts.clear();
		mSortedUpdates.clear();
		mSortedDeletes.clear();
		
		// Listeners hear the transition to clean before the sequence restarts.
		notifyDirtyChange();

		mEventSequence = 0;
	}

	/**
	 * Returns true if the IDValue is marked for deletes
	 * @param pIDValue
	 * @return true if marked for delete
	 */
	@Override
	public boolean isDeletedIDValue(IDValue pIDValue)
	{
		return mDeletedObjects.containsKey(pIDValue);
	}

	/**
	 * Returns true if the IDValue is marked for updates
	 * @param pIdValue
	 * @return true if marked for updates
	 */
	@Override
	public boolean isUpdatedIDValue(IDValue pIdValue)
	{
		return mUpdatedObjects.containsKey(pIdValue);
	}

	@Override
	public Collection<IChangedInst> getSortedInserts()
	{
		// These getters return the live sets rather than copies, so callers see later changes.
		return mSortedInserts;
	}

	@Override
	public Collection<IChangedInst> getSortedUpdates()
	{
		return mSortedUpdates;
	}

	@Override
	public Collection<IChangedInst> getSortedDeletes()
	{
		return mSortedDeletes;
	}

	public void printChangeStack()
	{
		sLogger.debug("***************** CREATED OBJECTS");
		for (IChangedInst ci : mSortedInserts)
		{
			sLogger.debug(ci.getObjInst().getObjectClass().getSimpleName());
			sLogger.debug(ci.getObjInst().toString());
		}

		sLogger.debug("**************** UPDATED OBJECTS");
		for (IChangedInst ci : mSortedUpdates)
		{
			sLogger.debug(ci.getObjInst().getObjectClass().getSimpleName());
			sLogger.debug(ci.getObjInst().toString());

		}

		sLogger.debug("**************** DELETED OBJECTS");
		for (IChangedInst ci : mSortedDeletes)
		{
			sLogger.debug(ci.getObjInst().getObjectClass().getSimpleName());
			sLogger.debug(ci.getObjInst().toString());
		}

	}

	@Override
	public boolean isDirty()
	{
		// Dirty when any bucket holds a change.
		return !(mCreatedObjects.isEmpty())
				|| !(mUpdatedObjects.isEmpty())
				|| !(mDeletedObjects.isEmpty())
				|| !(mSortedInserts.isEmpty())
				|| !(mSortedUpdates.isEmpty())
				|| !(mSortedDeletes.isEmpty())
				;
	}

	@Override
	public void addDirtyStatusChangeListener(IDirtyStatusChangeListener pListener)
	{
		mDirtyListeners.add(pListener);
	}

	@Override
	public void removeDirtyStatusChangeListener(IDirtyStatusChangeListener pListener)
	{
		mDirtyListeners.remove(pListener);
	}

	@Override
	public boolean isNewIDValue(IDValue pIDValue)
	{
		return mCreatedObjects.containsKey(pIDValue);
	}

}
