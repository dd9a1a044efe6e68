package com.drarara.commons.mda.objmgr.exception;

/**
 * This exception comes from the object manager in case of an attempt to change 
 * an object when it is read only.
 */
public class ObjMgrReadOnlyException extends ObjMgrCoreException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Construct a new exception
	 * @param pCause Wrapped exception when available.
	 */
	public ObjMgrReadOnlyException(Throwable pCause)
	{
		// The message carries no object detail; only the cause, when given, adds context.
		super(ObjMgrMessage.readOnlyError(), pCause);
	}
}
