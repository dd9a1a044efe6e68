package com.drarara.commons.mda.persistence;

/**
 * Notified when the tracked objects switch between dirty and clean.
 */
public interface IDirtyStatusChangeListener {
	/**
	 * Once a change listener listens to an MDA, it will receive events when the
	 * become dirty/clean
	 *
	 */
	public void dirtyStatusChange(DirtyStatusChangeEvent event);
}
