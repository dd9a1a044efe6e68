package com.drarara.commons.mda.objmgr.copy;

import com.drarara.commons.mda.metadata.PropDef;

/**
 * Process to not gave the default value property to the copied object.
 * 
 *
 */
public class ManageDefaultValueProcessor implements ObjMgrCopier.ValueCopyProcessor {

	@Override
	public Object copyValue(Object pSubject, PropDef propDef, Object value) {
		// Always returns FALSE whatever the source value, even null, so the copy never carries
		// over the source's value.
		return Boolean.FALSE;
	}

}
