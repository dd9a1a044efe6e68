/*
 * Registration of listeners for a property of an observed object, identified by the object and the
 * property name. Work units extend this contract.
 */
package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.objmgr.events.IPojoNestedPropertyListener;

public interface INestedPropertyEventManager {

	void registerNestedPropertyListener(IPojoNestedPropertyListener pListener, Object pObservedObject, String pObservedProperty);
	
	void unregisterNestedPropertyListener(IPojoNestedPropertyListener pListener, Object pObservedObject, String pObservedProperty);

}
