/*
 * Builds localized messages for metadata lookup failures. Each static factory pairs one message ID
 * from a single resource bundle with its arguments. The private constructor means instances come
 * only from these factories.
 */
package com.drarara.commons.mda.metadata.exception;

import com.drarara.commons.util.i18n.LocalizedMessage;

public class MDMessage extends LocalizedMessage {
	
	/**
	 * Same bundle base name as MDValidationMessage, so both classes read their keys from one
	 * resource.
	 */
	private static final String RESOURCE_BUNDLE="com.drarara.commons.mda.metadata.res.MDMessage";


	private static final String MDMessage_ClassNotFound="MDMessage_ClassNotFound";
	private static final String MDMessage_PropertyNotFound="MDMessage_PropertyNotFound";
	private static final String MDMessage_ReferenceNotFound="MDMessage_ReferenceNotFound";
	private static final String MDMessage_TypeNotFound="MDMessage_TypeNotFound";

	private MDMessage(String pMessageID, Object... pMessageArgs) {
		super(RESOURCE_BUNDLE, pMessageID, pMessageArgs);
	}


	
	public static MDMessage classNotFound(String pClassName) {
		return new MDMessage(MDMessage_ClassNotFound,pClassName);
	}

	/**
	 * Arguments are passed as the property name first and the class name second.
	 */
	public static MDMessage propertyNotFound(String pPropertyName, String pClassName) {
		return new MDMessage(MDMessage_PropertyNotFound,pPropertyName,pClassName);
	}

	public static MDMessage referenceNotFound(String pRefName) {
		return new MDMessage(MDMessage_ReferenceNotFound,pRefName);
	}

	public static MDMessage typeNotFound(String pTypeName) {
		return new MDMessage(MDMessage_TypeNotFound,pTypeName);
	}

}
