package com.drarara.commons.util.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A list whose elements can also be found by a key computed from each element.
 * <p>
 * The index is built on the first lookup after a change. When several elements have the same key,
 * {@link #getByKey(Object)} returns the first of them.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the elements
 */
public class IndexedList<K, V> extends AbstractList<V> {

	private final Function<? super V, ? extends K> mKeyFunction;
	private final List<V> mElements = new ArrayList<V>();
	private Map<K, V> mIndex;

	private IndexedList(Function<? super V, ? extends K> pKeyFunction) {
		mKeyFunction = pKeyFunction;
	}

	/**
	 * Creates an empty list that indexes its elements with the given key function.
	 */
	public static <K, V> IndexedList<K, V> create(Function<? super V, ? extends K> pKeyFunction) {
		return new IndexedList<K, V>(pKeyFunction);
	}

	/**
	 * @return the first element whose key equals pKey, or null if there is none
	 */
	public V getByKey(K pKey) {
		if (mIndex == null) {
			Map<K, V> lIndex = new HashMap<K, V>();
			for (V lElement : mElements) {
				lIndex.putIfAbsent(mKeyFunction.apply(lElement), lElement);
			}
			mIndex = lIndex;
		}
		return mIndex.get(pKey);
	}

	@Override
	public V get(int pIndex) {
		return mElements.get(pIndex);
	}

	@Override
	public int size() {
		return mElements.size();
	}

	@Override
	public V set(int pIndex, V pElement) {
		mIndex = null;
		return mElements.set(pIndex, pElement);
	}

	@Override
	public void add(int pIndex, V pElement) {
		mIndex = null;
		mElements.add(pIndex, pElement);
		modCount++;
	}

	@Override
	public V remove(int pIndex) {
		mIndex = null;
		modCount++;
		return mElements.remove(pIndex);
	}
}
