/*
 * Holds a method's name with an optional return type and parameter types, set once by
 * package-private constructors and read through getters.
 */
package com.drarara.commons.mda.metadata;

public class MethodDef {
	String mName;
	Class<?> mReturnType;
	Class<?>[] mParameters;

	/**
	 * Fields a constructor does not take stay null, so this form leaves both return type and
	 * parameters null.
	 */
	MethodDef(String pName) {
		mName = pName;
	}

	MethodDef(String pName, Class<?> pReturnType) {
		this(pName);
		mReturnType = pReturnType;
	}

	MethodDef(String pName, Class<?>[] pParameters) {
		this(pName);
		mParameters = pParameters;
	}

	MethodDef(String pName, Class<?>[] pParameters, Class<?> pReturnType) {
		this(pName, pParameters);
		mReturnType = pReturnType;
	}

	public String getName() {
		return mName;
	}

	public Class<?> getReturnType() {
		return mReturnType;
	}

	public Class<?>[] getParameters() {
		return mParameters;
	}

}
