package com.drarara.commons.mda.objmgr.exception;

import com.drarara.commons.util.i18n.AbstractLocalizedRTException;
import com.drarara.commons.util.i18n.ILocalizedMessage;

/**
 * Base exception of the object manager, carrying a localized message.
 * 
 */
public class ObjMgrCoreException extends AbstractLocalizedRTException
{

	/**
	 * Construct a new object manager exception.
	 * @param pMessage Localized message.
	 */
	public ObjMgrCoreException(ILocalizedMessage pMessage)
	{
		// Passes a null cause so callers without an underlying exception get the same localized
		// message handling.
		this(pMessage, null);
	}

	/**
     * Construct a new object manager exception.
     * @param pMessage Exception message.
     * @param pCause Wrapped exception when available.
     */
    public ObjMgrCoreException(ILocalizedMessage pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
