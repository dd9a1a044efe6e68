package com.drarara.commons.mda.objmgr.events;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * A propertyPath is a simple or nested property path, which has been
 * registered to an object for a specific event manager.
 * <p>
 * A PropertyPath allows to handle a simple or nested property path as a
 * chain. The registration and unregistration is processed by iterating
 * the chain using the {@link #getSimplePropertyName()} and {@link #nextPath()}
 * functions.
 * <p>
 * PropertyPath also contains an index representing the level of property path
 * already explored when iterating.
 */
class PropertyPath {

	/**
	 * The list of simple properties of the nested property path.
	 * e.g. <code>{a, b, c}</code> for <code>a.b.c</code>
	 */
	private String[] mSimpleProperties;
	/**
	 * Subpath of the current path, i.e. the same nested property path
	 * pointing to the next simple property.
	 */
	private PropertyPath mNextPath;

	/**
	 * The index of the 'simple property' in the path which is pointed by this
	 * PropertyPath when iterating the path registration/unregistration.
	 * <p>
	 * For example, for the nested property 'a.b.c.d', the simple property 'b'
	 * is pointed by a PropertyPath instance which has an index of 1.
	 */
	private int mIndex;

	private String mPropertyToThisPath;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality covers the index and the whole path, but not the cached next path or prefix. So
		// "a.b" and "a.c" at index 0 are distinct keys.
		result = prime * result + mIndex;
		result = prime * result + Arrays.hashCode(mSimpleProperties);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PropertyPath other = (PropertyPath) obj;
		if (mIndex != other.mIndex)
			return false;
		if (!Arrays.equals(mSimpleProperties, other.mSimpleProperties))
			return false;
		return true;
	}

	PropertyPath(String pNestedProperty) {
		this(splitProperty(pNestedProperty), 0);
	}
	
	private PropertyPath(String[] pSimpleProperties, int pIndex) {
		mSimpleProperties = pSimpleProperties;
		mIndex = pIndex;
	}

	/**
	 * StringTokenizer drops empty tokens, so ".a..b." gives {a, b}. A path needs at least one
	 * segment; otherwise getSimplePropertyName has no element at index 0.
	 */
	public static String[] splitProperty(String pObservedProperty) {
		StringTokenizer tokenizer = new StringTokenizer(
				pObservedProperty, ".", false);
		String[] tokens = new String[tokenizer.countTokens()];
		int i = 0;
		while (tokenizer.hasMoreElements()) {
			tokens[i] = (String) tokenizer.nextElement();
			i++;
		}
		return tokens;
	}


	/**
	 * Returns null at the end of the path. The next level is cached and shares the same array, so
	 * repeated walks use one instance per level.
	 */
	PropertyPath nextPath() {
		if (isEndOfPath()) {
			return null;
		}
		if (mNextPath == null) {
			mNextPath = new PropertyPath(mSimpleProperties, mIndex+1);
		}
		return mNextPath;
	}

	/**
	 * Prefix up to this level: {a, b, c} at index 1 gives "a.b".
	 */
	String getNestedPropertyToThisPath() {
		if (mPropertyToThisPath == null) {
			StringBuilder nestedProperty = new StringBuilder();
			for (int i = 0; i <= mIndex; i++) {
				nestedProperty.append(mSimpleProperties[i]);
				if (i != mIndex) {
					nestedProperty.append(".");
				}
			}
			mPropertyToThisPath = nestedProperty.toString();
		}
		return mPropertyToThisPath;
	}
	
	/**
	 * For "a.b.c" only index 2 is the end.
	 */
	boolean isEndOfPath() {
		if (mSimpleProperties.length-1 == this.mIndex) {
			return true;
		} else {
			return false;
		}
	}
	
	String getSimplePropertyName() {
		return mSimpleProperties[mIndex];
	}
	
	@Override
	public String toString() {
		return this.getNestedPropertyToThisPath();
	}

}
