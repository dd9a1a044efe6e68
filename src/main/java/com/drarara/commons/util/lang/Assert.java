package com.drarara.commons.util.lang;

/**
 * Checks of states and arguments that throw unchecked exceptions.
 */
public final class Assert {

	private Assert() {
	}

	/**
	 * @throws IllegalStateException with the message when the condition is false
	 */
	public static void assertState(boolean pCondition, String pMessage) {
		if (!pCondition) {
			throw new IllegalStateException(pMessage);
		}
	}

	/**
	 * @throws IllegalArgumentException naming the argument when it is null
	 */
	public static void assertArgumentNotNull(Object pArgument, String pArgumentName) {
		if (pArgument == null) {
			throw new IllegalArgumentException("Argument " + pArgumentName + " must not be null");
		}
	}
}
