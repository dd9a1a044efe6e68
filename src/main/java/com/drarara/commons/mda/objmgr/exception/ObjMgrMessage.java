package com.drarara.commons.mda.objmgr.exception;

import com.drarara.commons.util.i18n.LocalizedMessage;

/**
 * ObjMgrMessage provides object manager localized messages depending on the
 * messages id.
 * 
 */
public class ObjMgrMessage extends LocalizedMessage
{
	/** Name of the resource bundle */
	private static final String RESOURCE_BUNDLE = "com.drarara.commons.mda.objmgr.res.ObjMgrMessage";

	/* Message ids in the resource bundle. */
	private static final String ObjMgrMessage_ObjectNotFound              = "ObjMgrMessage_ObjectNotFound";
	/**
	 * Each id must match a key in the resource bundle named above, or the message cannot be
	 * resolved.
	 */
	private static final String ObjMgrMessage_DataProviderObjectNotFound = "ObjMgrMessage_DataProviderObjectNotFound";
	private static final String ObjMgrMessage_DynamicInvocationException = "ObjMgrMessage_DynamicInvocationException";
	private static final String ObjMgrMessage_ReadOnlyException          = "ObjMgrMessage_ReadOnlyException";

	/**
	 * Create a new object manager message.
	 * @param pMessageID Message identifier in the resource bundle.
	 * @param pMessageArgs Message parameter if any.
	 */
	private ObjMgrMessage(String pMessageID, Object... pMessageArgs)
	{
		// Every object manager message resolves against the same bundle; the varargs fill the
		// entry's parameters in the order given.
		super(RESOURCE_BUNDLE, pMessageID, pMessageArgs);
	}

	/**
	 * Message indicating that the requested object was not found in the object
	 * manager.
	 * @param pObjectID Object ID.
	 * @return The object not found localized message.
	 */
	public static ObjMgrMessage objectNotFound(String pObjectID)
    {
        return new ObjMgrMessage(ObjMgrMessage_ObjectNotFound, pObjectID);
    }
	
    /**
     * Message indicating that the requested object was not found in the data
     * provider.
     * @param pObjectID Object ID.
     * @return The data provider object not found localized message.
     */
    public static ObjMgrMessage dataProviderObjectNotFound(String pObjectID)
    {
        return new ObjMgrMessage(ObjMgrMessage_DataProviderObjectNotFound, pObjectID);
    }
    
    /**
     * Message indicating that a dynamic class invocation failed.
     * @return The message.
     */
    public static ObjMgrMessage dynamicInvocationError(Object pClassName)
    {
        return new ObjMgrMessage(ObjMgrMessage_DynamicInvocationException, pClassName);
    }
    
    /**
     * Takes no arguments, so the bundle entry gets nothing to substitute and the message never
     * names the object.
     */
    public static ObjMgrMessage readOnlyError() {
    	return new ObjMgrMessage(ObjMgrMessage_ReadOnlyException);
    }
}
