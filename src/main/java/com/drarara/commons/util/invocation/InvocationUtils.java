package com.drarara.commons.util.invocation;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Reads bean properties and calls no-argument methods through reflection.
 * <p>
 * An exception thrown by the called method is rethrown as is when unchecked, and wrapped in an
 * {@link UndeclaredThrowableException} otherwise.
 */
public final class InvocationUtils {

	/**
	 * Stands for a value that could not be read, e.g. the end of a property path that runs
	 * through a null. It is a sentinel: compare it by identity.
	 */
	public static final Object UNDEFINED_VALUE = new Object() {
		@Override
		public String toString() {
			return "UNDEFINED_VALUE";
		}
	};

	private InvocationUtils() {
	}

	/**
	 * Calls the getter (getXxx, or isXxx for a boolean) of a bean property.
	 *
	 * @param pBean the bean, not null
	 * @param pPropertyName the bean property name, e.g. "name" for getName()
	 * @return the value returned by the getter
	 * @throws IllegalArgumentException if the bean's class has no getter for this property
	 */
	public static Object getSimpleProperty(Object pBean, String pPropertyName) {
		PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(pBean.getClass(), pPropertyName);
		Method getter = descriptor == null ? null : descriptor.getReadMethod();
		if (getter == null) {
			throw new IllegalArgumentException("No readable property '" + pPropertyName + "' on " + pBean.getClass());
		}
		return invoke(getter, pBean);
	}

	/**
	 * Calls the getter found by {@link #getSimpleOrComputedPropertyGetterMethod(Class, String)}.
	 *
	 * @throws IllegalArgumentException if there is no such getter
	 */
	public static Object getSimpleOrComputedProperty(Object pBean, String pPropertyName) {
		Method getter = getSimpleOrComputedPropertyGetterMethod(pBean.getClass(), pPropertyName);
		if (getter == null) {
			throw new IllegalArgumentException("No getter for property '" + pPropertyName + "' on " + pBean.getClass());
		}
		return invoke(getter, pBean);
	}

	/**
	 * Returns the getter of a property: the read method of the bean property, else a public
	 * no-argument getXxx or isXxx method (Xxx being the capitalized name) that returns a value.
	 * The latter finds computed properties written as getters that the bean introspection does
	 * not report, and names given capitalized.
	 *
	 * @return the getter, or null if there is none
	 */
	public static Method getSimpleOrComputedPropertyGetterMethod(Class<?> pClass, String pPropertyName) {
		PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(pClass, pPropertyName);
		if (descriptor != null && descriptor.getReadMethod() != null) {
			return descriptor.getReadMethod();
		}
		String suffix = StringUtils.capitalize(pPropertyName);
		Method getter = ClassUtils.getMethodIfAvailable(pClass, "get" + suffix);
		if (getter == null || getter.getReturnType() == void.class) {
			getter = ClassUtils.getMethodIfAvailable(pClass, "is" + suffix);
			if (getter != null && getter.getReturnType() != boolean.class && getter.getReturnType() != Boolean.class) {
				getter = null;
			}
		}
		return getter;
	}

	/**
	 * @return the type of the bean property, or null if the class has no such bean property
	 */
	public static Class<?> getPropertyType(Class<?> pClass, String pPropertyName) {
		PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(pClass, pPropertyName);
		return descriptor == null ? null : descriptor.getPropertyType();
	}

	/**
	 * Calls a no-argument method by name and returns its result as a collection.
	 *
	 * @throws IllegalArgumentException if the target's class has no such method
	 */
	@SuppressWarnings("rawtypes")
	public static Collection getCollection(Object pTarget, String pMethodName) {
		Method method = ReflectionUtils.findMethod(pTarget.getClass(), pMethodName);
		if (method == null) {
			throw new IllegalArgumentException("No method " + pMethodName + "() on " + pTarget.getClass());
		}
		return (Collection) invoke(method, pTarget);
	}

	private static Object invoke(Method pMethod, Object pTarget) {
		ReflectionUtils.makeAccessible(pMethod);
		try {
			return pMethod.invoke(pTarget);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new UndeclaredThrowableException(cause, "Calling " + pMethod + " failed");
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot call " + pMethod, e);
		}
	}
}
