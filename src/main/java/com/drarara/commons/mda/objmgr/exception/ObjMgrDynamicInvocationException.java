package com.drarara.commons.mda.objmgr.exception;

/**
 * This exception comes from the dynamic calls to methods using reflection. 
 */
public class ObjMgrDynamicInvocationException extends ObjMgrCoreException
{
    private static final long serialVersionUID = 1L;

    /**
     * Construct a new exception
     * @param pCause Wrapped exception when available.
     * @param pClassName Name of the class whose invocation failed.
     */
    public ObjMgrDynamicInvocationException(Throwable pCause, Object pClassName)
    {
        // The class name is the only message argument; the underlying failure stays reachable as
        // the cause.
        super(ObjMgrMessage.dynamicInvocationError(pClassName), pCause);
    }
}
