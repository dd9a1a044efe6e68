/*
 * Callback a work unit calls on each of its close listeners when it closes.
 */
package com.drarara.commons.mda.workunit;

public interface ICloseListener {

	public void handleClose(CloseEvent pEvent);
}
