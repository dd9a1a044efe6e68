package com.drarara.commons.mda.objmgr;

import com.drarara.commons.mda.domainsubject.IDomainSubject;

import java.util.Collection;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Small utilities for the {@link ObjMgr} class.
 * 
 * 
 */
public abstract class ObjMgrUtil {

    private static final String FIELD_NAME_OBJECT_MGR = "mObjectMgr";

    /**
     * NEVER TO BE USED AS IS !!! THIS IS A BAD THING TO USE !
     * (Workaround method to get the ObjectMgr from a DomainSubject Instance
     * by reading its private field through reflection.)
     */
    public static ObjMgr getObjMgrHack(IDomainSubject pDomainSubject) {
	try {
	    // Reads the private "mObjectMgr" field by name, forcing access, and casts it. Renaming or
	    // retyping that field breaks this only at runtime.
	    ObjMgr objectMgr = (ObjMgr) FieldUtils.readField(pDomainSubject, FIELD_NAME_OBJECT_MGR, true);
	    return objectMgr;
	} catch (Exception e) {
	    // Any failure, including a missing field or a failed cast, is rethrown unchecked.
	    throw new RuntimeException(e);
	}
    }

    /**
     * Runs a query with the given filter
     * and returns the object that should be unique.
     * 
     * @param pObjMgr a non-null instance of ObjMgr
     * @param pClass the class to return
     * @param pFilter the filter
     * @return null if no object is found.
     * @thrown RuntimeException if querying the objects return several results
     */
    public static <T> T getUniqueObject(ObjMgr pObjMgr, Class<T> pClass, AbstractFilter pFilter) {
	Collection<T> objects = pObjMgr.getObjects(pClass, pFilter);

	// Zero matches gives null, more than one throws, and exactly one is returned.
	if (objects.size() == 0) {
	    return null;
	} else if (objects.size() > 1) {
	    throw new RuntimeException("Filter does not returned more than one object");
	} else {
	    return objects.iterator().next();
	}

    }

}
