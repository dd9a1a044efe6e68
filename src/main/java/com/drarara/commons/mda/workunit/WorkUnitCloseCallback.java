/*
 * Receives notice of a work unit that has just been closed.
 */
package com.drarara.commons.mda.workunit;

interface WorkUnitCloseCallback {
	
	void workUnitClosed(IWorkUnit wu);
}
