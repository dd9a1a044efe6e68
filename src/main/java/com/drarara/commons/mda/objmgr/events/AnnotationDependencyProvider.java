package com.drarara.commons.mda.objmgr.events;

import com.drarara.commons.util.invocation.InvocationUtils;

import java.lang.reflect.Method;

/**
 * An implementation of {@link IComputedPropertyDependencyProvider} using Java Annotation to retrieve the dependencies.
 * <p>
 * This implementation only works if the pojo's class implements the computed property in a getXXX method annotated with {@link ComputedProperty}.
 * </p>
 */
public class AnnotationDependencyProvider implements IComputedPropertyDependencyProvider {

	@Override
	public String[] getDependencies (final Class<?> pClass, final String pPropertyName) {
	    // A missing getter and a getter without @ComputedProperty both end with NO_DEPENDENCIES,
	    // never null.
	    final Method method = InvocationUtils.getSimpleOrComputedPropertyGetterMethod(pClass, pPropertyName);
	    if (method != null) {
    	    final ComputedProperty annotation = method.getAnnotation (ComputedProperty.class);
    	    if (annotation != null) {
    	        return annotation.dependencies ();
    	    }
	    }
	    return IComputedPropertyDependencyProvider.NO_DEPENDENCIES;
	}

	@Override
	public boolean isComputedProperty (final Class<?> pClass, final String pPropertyName) {
		// A property annotated with an empty dependencies array therefore counts as not computed.
		if (getDependencies (pClass, pPropertyName).length > 0) {
			return true;
		}
		return false;
	}

}
