/*
 * Immutable record of a dirty-flag transition, holding the state before and after the change.
 */
package com.drarara.commons.mda.persistence;

public class DirtyStatusChangeEvent
{
	private boolean mOldValue;
	private boolean mNewValue;
	
	public DirtyStatusChangeEvent(boolean pOldValue, boolean pNewValue)
	{
		mOldValue = pOldValue;
		mNewValue = pNewValue;
	}
	
	public boolean getOldValue()
	{
		return mOldValue;
	}
	
	public boolean getNewValue()
	{
		return mNewValue;
	}
}
