/*
 * Event handed to close listeners. Its source is narrowed to the work unit that closed.
 */
package com.drarara.commons.mda.workunit;

import java.util.EventObject;

public class CloseEvent extends EventObject {
	public CloseEvent(IWorkUnit pSource) {
		super(pSource);
	}
	
	@Override
	public IWorkUnit getSource() {
		return (IWorkUnit) super.getSource();
	}
}
