/*
 * Static helpers for fetching objects through a work unit, either by a single raw key or as the
 * unique match of a filter on its object manager.
 */
package com.drarara.commons.mda.workunit;

import com.drarara.commons.mda.objmgr.AbstractFilter;
import com.drarara.commons.mda.objmgr.IDValue;
import com.drarara.commons.mda.objmgr.ObjMgrUtil;

public final class WorkUnitUtil {
	private WorkUnitUtil() {

	}

	public static <T> T getObjectBySimpleID(IWorkUnit pWorkUnit, Class<T> pObjectClass,
			Object pSimpleID) {
		// The work unit's metamodel turns the raw key into the IDValue form that getObjectByID
		// expects for this class.
		IDValue idvalue = pWorkUnit.getMetadataProvider().getMetaModel()
				.buildSimpleIDValue(pObjectClass, pSimpleID);
		return pWorkUnit.getObjectByID(pObjectClass, idvalue);
	}

	public static <T> T getUniqueObject(IWorkUnit pWu, Class<T> pClass, AbstractFilter pFilter) {
		return ObjMgrUtil.getUniqueObject(pWu.getObjMgr(), pClass, pFilter);
	}
}
