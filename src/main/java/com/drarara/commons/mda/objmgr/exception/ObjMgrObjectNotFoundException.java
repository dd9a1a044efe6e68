package com.drarara.commons.mda.objmgr.exception;

import com.drarara.commons.util.i18n.LocalizedMessage;

/**
 * This exception comes from the object manager in case a requested object is
 * not found.
 */
public class ObjMgrObjectNotFoundException extends ObjMgrCoreException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Construct a new exception
	 * @param pCause Wrapped exception when available.
	 * @param pMessage Exception message.
	 */
	private ObjMgrObjectNotFoundException(Throwable pCause, LocalizedMessage pMessage)
	{
		super(pMessage, pCause);
	}

	/**
	 * Construct a new exception
	 * @param pCause Wrapped exception when available.
	 * @param pObjectID ID of the object not found.
	 */
	public static ObjMgrObjectNotFoundException objectNotFound(Throwable pCause, String pObjectID)
	{
		return new ObjMgrObjectNotFoundException(pCause, ObjMgrMessage.objectNotFound(pObjectID));
	}

	/**
	 * Construct a new data provider exception
	 * @param pCause Wrapped exception when available.
	 * @param pObjectID ID of the object not found in the data provider.
	 */
	public static ObjMgrObjectNotFoundException dataProviderObjectNotFound(Throwable pCause, String pObjectID)
	{
		// Same exception type as objectNotFound; only the message tells a data provider miss from
		// an object manager miss.
		return new ObjMgrObjectNotFoundException(pCause, ObjMgrMessage.dataProviderObjectNotFound(pObjectID));
	}
}
