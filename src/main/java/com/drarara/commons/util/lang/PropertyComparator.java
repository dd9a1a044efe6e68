package com.drarara.commons.util.lang;

import com.drarara.commons.util.invocation.InvocationUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts beans on some of their properties, given as a sort expression: bean property names
 * separated by commas, each optionally followed by "asc" (the default) or "desc", e.g.
 * "position, name desc". Property values must be {@link Comparable}; nulls come first in
 * ascending order.
 */
public class PropertyComparator {

	private final List<String> mPropertyNames = new ArrayList<String>();
	private final List<Boolean> mAscendings = new ArrayList<Boolean>();

	/**
	 * Replaces the sort. A null or blank expression leaves the comparator empty.
	 *
	 * @throws IllegalArgumentException if a part is not "name", "name asc" or "name desc"
	 */
	public void setSortExpression(String pSortExpression) {
		mPropertyNames.clear();
		mAscendings.clear();
		if (!StringUtils.hasText(pSortExpression)) {
			return;
		}
		for (String lPart : StringUtils.split(pSortExpression, ",")) {
			String[] lWords = lPart.trim().split("\\s+");
			boolean lAscending = true;
			if (lWords.length == 2 && lWords[1].equalsIgnoreCase("desc")) {
				lAscending = false;
			} else if (lWords[0].isEmpty() || lWords.length > 2 || lWords.length == 2 && !lWords[1].equalsIgnoreCase("asc")) {
				throw new IllegalArgumentException("Invalid sort expression '" + pSortExpression + "' at '" + lPart + "'");
			}
			mPropertyNames.add(lWords[0]);
			mAscendings.add(lAscending);
		}
	}

	/**
	 * @return true if no sort property is set
	 */
	public boolean isEmpty() {
		return mPropertyNames.isEmpty();
	}

	/**
	 * Creates a comparator for the current sort: the first property decides, the next ones break
	 * ties. With no sort property every object compares equal.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Comparator<Object> createComparator() {
		Comparator<Object> lComparator = (o1, o2) -> 0;
		for (int i = 0; i < mPropertyNames.size(); i++) {
			final String lPropertyName = mPropertyNames.get(i);
			Comparator<Object> lPropertyComparator = Comparator.comparing(
					o -> (Comparable) InvocationUtils.getSimpleProperty(o, lPropertyName),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			lComparator = lComparator.thenComparing(mAscendings.get(i) ? lPropertyComparator : lPropertyComparator.reversed());
		}
		return lComparator;
	}
}
