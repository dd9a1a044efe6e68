/*
 * Tracks whether one work unit is closed and, on close, hands that unit to an optional callback.
 */
package com.drarara.commons.mda.workunit;

import com.drarara.commons.util.lang.Assert;

class WorkUnitCloseSupport {
	
	private IWorkUnit mWorkUnit;
	private boolean mClosed;
	private WorkUnitCloseCallback mCloseCallback;
	
	void assertNotClosed() {
		Assert.assertState(!mClosed, "Workunit should not be closed");
	}
	WorkUnitCloseSupport(IWorkUnit wu, WorkUnitCloseCallback callback) {
		mWorkUnit = wu;
		mCloseCallback = callback;
	}
	
	void setCloseCallback(final WorkUnitCloseCallback pCloseCallback) {
		this.mCloseCallback = pCloseCallback;
	}
	
	/**
	 * The flag is set first, so the callback already sees the unit as closed.
	 */
	void close() {
		mClosed = true;
		if (mCloseCallback != null) {
			mCloseCallback.workUnitClosed(mWorkUnit);
		}
	}
	
	boolean isClosed() {
		return mClosed;
	}
}
