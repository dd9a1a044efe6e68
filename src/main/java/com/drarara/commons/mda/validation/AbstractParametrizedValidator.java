/*
 * Checks positional parameters against the names and classes that subclasses declare, then keeps
 * them as the raw array and in a name-to-value map for getParameter; call setParameters before
 * getParameter.
 */
package com.drarara.commons.mda.validation;

import com.drarara.commons.mda.metadata.MetaModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation of a parameterized validator.
 *
 */
public abstract class AbstractParametrizedValidator implements IParametrizedValidator {
	
	private Map<String, Object> mParams = new HashMap<>(); 
	private Object[] mParamsArray;
	private MetaModel mMetaModel;
	
	@Override
	public final void setMetaModel(MetaModel pMetaModel) {
		mMetaModel = pMetaModel;
	}
	
	public final MetaModel getMetaModel() {
		return mMetaModel;
	}
	
	@Override
	public final void setParameters(Object... pParams) {
		// The array is stored before any check, so getParameters returns it even if a check below
		// throws.
		mParamsArray = pParams;
		String paramNames[] = getParamNames();
		Class classes[] = getParamClasses();
		// With no declared names, null or empty input is accepted, and a non-empty array fails the
		// count check below.
		if (paramNames.length != 0) {
			if (pParams == null || pParams.length == 0) {
				throw new RuntimeException("Parameters " + Arrays.toString(paramNames) + " must be supplied");
			}
			if (paramNames.length != classes.length) {
				throw new RuntimeException("Parameters definition mismatch: name=" + Arrays.toString(paramNames) + " classes=" + Arrays.toString(classes));			
			}
		}
		// Put the parameters in the map:
		if (pParams != null) {
			if (paramNames.length != pParams.length) {
				throw new RuntimeException("Number of params mismatch while setting params of " + getClass().getSimpleName());			
			}
			for (int i = 0; i < pParams.length; i++) {
				// Check the type of the parameter:
				Object value = pParams[i];
				// Only non-null values are type checked:
				if (value != null) {
					try {
						// asSubclass throws unless the runtime class is assignable to the declared
						// class, so an Integer passes for Number.
						value.getClass().asSubclass(classes[i]);
					} catch(ClassCastException cce) {
						throw new RuntimeException("Unable to cast value of parameter " + paramNames[i], cce);
					}
				}
				mParams.put(paramNames[i], value);
			}
		}
	}
	
	
	public final Object getParameter(String pParamName) {
		// This tells an undeclared name apart from a parameter that was set to null.
		if (!mParams.containsKey(pParamName)) {
			throw new RuntimeException("Parameter Not Found: " + pParamName);
		}
		return mParams.get(pParamName);
	}
	
	@Override
	public final Object[] getParameters() {
		return mParamsArray;
	}
	
	public abstract String[] getParamNames();
	
	public abstract Class<?>[] getParamClasses();

	@Override
	public void initialize() {
		// Empty default implementation
	}
}
