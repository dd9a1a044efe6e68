package com.drarara.commons.util.collections;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Stream collectors into Guava immutable collections.
 */
public final class GuavaCollectors {

	private GuavaCollectors() {
	}

	/**
	 * Collects into an ImmutableList, in stream order. Null elements are refused.
	 */
	public static <T> Collector<T, ?, ImmutableList<T>> toImmutableList() {
		return ImmutableList.toImmutableList();
	}

	/**
	 * Collects into an ImmutableMap from the key of each element to the element, in stream order.
	 *
	 * @throws IllegalArgumentException when two elements have the same key
	 */
	public static <K, T> Collector<T, ?, ImmutableMap<K, T>> indexingUniquelyWith(Function<? super T, ? extends K> pKeyFunction) {
		return ImmutableMap.toImmutableMap(pKeyFunction, Function.identity());
	}
}
