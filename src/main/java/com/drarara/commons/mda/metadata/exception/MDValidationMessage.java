/*
 * Builds localized validation errors for metamodel checks. Static factories pair a message ID with
 * its arguments. The public constructor fixes the resource bundle, passes null as the second
 * argument and uses Severity.ERROR for every message.
 */
package com.drarara.commons.mda.metadata.exception;

import com.drarara.commons.validation.Severity;
import com.drarara.commons.validation.ValidationMessage;

public class MDValidationMessage extends ValidationMessage<Object> {

	/**
	 * Same bundle as MDMessage, so validation and lookup messages share one resource.
	 */
	private static final String RESOURCE_BUNDLE="com.drarara.commons.mda.metadata.res.MDMessage";

	

	private static final String MDValidationMessage_FuncDepInvalidPathStart="MDValidationMessage_FuncDepInvalidPathStart";
	private static final String MDValidationMessage_FuncDepInvalidPathEnd="MDValidationMessage_FuncDepInvalidPathEnd";
	private static final String MDValidationMessage_InvalidPath="MDValidationMessage_InvalidPath";
	private static final String MDValidationMessage_NullDenied="MDValidationMessage_NullDenied";
	private static final String MDValidationMessage_InvalidPropRef="MDValidationMessage_InvalidPropRef";

	 
	/**
	 * Public, so callers can also build a message from any other ID in the bundle; severity is
	 * still always ERROR.
	 */
	public MDValidationMessage(String pMessageID, Object... pMessageArgs) {
		super(RESOURCE_BUNDLE, null, Severity.ERROR, pMessageID, pMessageArgs);
	}

	/**
	 * Arguments in order: the reference name, the actual start class and the expected start class.
	 */
	public static MDValidationMessage funcDepInvalidPathStart(String pRefName,
			String pStartClass, String pExpectedStartClass) {
		return new MDValidationMessage(MDValidationMessage_FuncDepInvalidPathStart,
				pRefName, pStartClass, pExpectedStartClass);
	}

	/**
	 * Arguments in order: the reference name, then the classes at the from and to ends of the
	 * path.
	 */
	public static MDValidationMessage funcDepInvalidPathEnds(String pRefName,
			String pEndFromClass, String pEndToClass) {
		return new MDValidationMessage(MDValidationMessage_FuncDepInvalidPathEnd,
				pRefName, pEndFromClass,pEndToClass);
	}

	/**
	 * Arguments in order: the referencing class, the reference name and the expected class.
	 */
	public static MDValidationMessage invalidPath(String pReferencingClass,
			String pRefName, String pExpectedClass) {
		return new MDValidationMessage(MDValidationMessage_InvalidPath,
				pReferencingClass, pRefName, pExpectedClass);
	}

	/**
	 * Takes the class name of the object that was null.
	 */
	public static MDValidationMessage nullDenied(String pNullObjectClassName) {
		return new MDValidationMessage(MDValidationMessage_NullDenied, pNullObjectClassName);
	}

	/**
	 * Only argument is the reference name.
	 */
	public static MDValidationMessage invaldiPropRef(String pRefName) {
		return new MDValidationMessage(MDValidationMessage_InvalidPropRef, pRefName);
	}
 

}
