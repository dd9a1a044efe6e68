/*
 * Base work unit that holds a dirty-state listener and an optional nested-property event manager,
 * both passed to it by subclasses. Dirty status and dirty-listener registration are forwarded to
 * the change listener. Nested-property listener calls are forwarded to the event manager, or
 * rejected when there is none. Close listeners are kept here, and close() sets a flag before it
 * notifies them.
 */
package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.objmgr.events.IPojoNestedPropertyListener;
import com.drarara.commons.mda.objmgr.events.PojoNestedPropertyEventManager;
import com.drarara.commons.mda.persistence.IDBChangeListener;
import com.drarara.commons.mda.persistence.IDirtyStatusChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Factorisation of a workunit: handle dirty state, nested property listeners and close events
 *
 */
public abstract class AbstractWorkUnit implements IWorkUnit {
	/**
	 * Set only by close() and never cleared, so once a unit is closed it stays closed.
	 */
	private boolean mClosed = false;
	/**
	 * Holds no duplicates under equals, because addCloseListener checks the list before adding.
	 */
	private List<ICloseListener> mCloseListeners = new ArrayList<>();
	/**
	 * Used with no null check by isDirty and by the dirty-listener methods, so subclasses must
	 * pass a non-null listener.
	 */
	private IDBChangeListener mDBChangeListener;
	/**
	 * May be null. In that case registering or unregistering a nested-property listener throws.
	 */
	private PojoNestedPropertyEventManager mNestedPropertyEventManager;

	protected AbstractWorkUnit(IDBChangeListener pDBChangeListener, PojoNestedPropertyEventManager pNestedPropertyEventManager) {
		super();
		this.mDBChangeListener = pDBChangeListener;
		this.mNestedPropertyEventManager = pNestedPropertyEventManager;
	}

	protected IDBChangeListener getDBChangeListener() {
		return mDBChangeListener;
	}

	protected PojoNestedPropertyEventManager getNestedPropertyEventManager() {
		return mNestedPropertyEventManager;
	}

	@Override
	public void registerNestedPropertyListener(IPojoNestedPropertyListener pListener, Object pObservedObject, String pObservedProperty) {
		// Without a manager nothing could deliver nested-property events, so registration fails
		// instead of being silently dropped.
		if (mNestedPropertyEventManager != null) {
			mNestedPropertyEventManager.registerNestedPropertyListener(pListener, pObservedObject, pObservedProperty);
		} else {
			throw new RuntimeException("Cannot register a nested property listener if event manager is null");
		}
	}

	@Override
	public void unregisterNestedPropertyListener(IPojoNestedPropertyListener pListener, Object pObservedObject, String pObservedProperty) {
		if (mNestedPropertyEventManager != null) {
			mNestedPropertyEventManager.unregisterNestedPropertyListener(pListener, pObservedObject, pObservedProperty);
		} else {
			throw new RuntimeException("Cannot unregister a nested property listener if event manager is null");
		}
	}

	@Override
	public boolean isDirty() {
		return mDBChangeListener.isDirty();
	}

	@Override
	public void addCloseListener(ICloseListener pListener) {
		// A listener added twice is stored once, so it is notified once per close.
		if (!mCloseListeners.contains(pListener)) {
			mCloseListeners.add(pListener);
		}
	}

	@Override
	public void removeCloseListener(ICloseListener pListener) {
		// Removing a listener that was never added leaves the list unchanged.
		mCloseListeners.remove(pListener);
	}

	@Override
	public void addDirtyStatusChangeListener(IDirtyStatusChangeListener pListener) {
		mDBChangeListener.addDirtyStatusChangeListener(pListener);

	}

	@Override
	public void removeDirtyStatusChangeListener(IDirtyStatusChangeListener pListener) {
		mDBChangeListener.removeDirtyStatusChangeListener(pListener);
	}

	/**
	 * Listeners are called in registration order, each with its own event instance. A copy of the
	 * list is walked, so a listener may remove listeners while handling the event; every listener
	 * registered at the close is still notified.
	 */
	private void fireCloseEvent() {
		for (ICloseListener listener: new ArrayList<>(mCloseListeners)) {
			CloseEvent closeEvent = new CloseEvent(this);
			listener.handleClose(closeEvent);
		}
	}

	@Override
	public void close() {
		// The flag is set before notification, so listeners already see isClosed() as true. A
		// second close() call notifies the listeners again.
		mClosed = true;
		fireCloseEvent();
	}

	@Override
	public boolean isClosed() {
		return mClosed;
	}

}
