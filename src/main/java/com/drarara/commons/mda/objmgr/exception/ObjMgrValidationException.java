package com.drarara.commons.mda.objmgr.exception;

/**
 * This exception represents an error during the validation process.
 * 
 */
public class ObjMgrValidationException extends ObjMgrCoreException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Construct a new object manager validation exception.
	 * @param pCause Original exception if any.
	 * @param pMessage Error message.
	 */
	public ObjMgrValidationException(Throwable pCause, ObjMgrValidationMessage pMessage)
	{
		super(pMessage, pCause);
	}

	@Override
    public ObjMgrValidationMessage getInternalMessage()
    {
        // The cast relies on the only constructor accepting nothing but an
        // ObjMgrValidationMessage.
        return (ObjMgrValidationMessage)super.getInternalMessage();
    }
}
