package com.drarara.commons.util.function;

/**
 * Computes a value from an element.
 *
 * @param <F> the type of the element
 * @param <T> the type of the result
 */
@FunctionalInterface
public interface Function<F, T> {

	T apply(F pElement);
}
