/*
 * Carries one change to a collection property: the source object, the property name, the single
 * element involved and whether it was added or removed.
 */
package com.drarara.commons.mda.objmgr;

public class PojoCollectionPropChangedEvent {
	private Object mSource;

	private String mPropertyName;

	private Object mChangedElement;

	private boolean mAddition;

	public PojoCollectionPropChangedEvent(Object pSource, String pPropertyName, Object pChangedElement, boolean pAddition) {
		super();
		mSource = pSource;
		mPropertyName = pPropertyName;
		mChangedElement = pChangedElement;
		mAddition = pAddition;
	}

	public Object getSource() {
		return mSource;
	}

	public String getPropertyName() {
		return mPropertyName;
	}

	public Object getChangedElement() {
		return mChangedElement;
	}

	/**
	 * True for an addition, false for a removal.
	 */
	public boolean isAddition() {
		return mAddition;
	}

	@Override
	public String toString() {
		// A null source or element prints as null; otherwise its simple class name in brackets
		// precedes its toString.
		return "CollectionChangedEvent> {" + (mSource == null ? "null" : "[" + mSource.getClass().getSimpleName() + "]-" + mSource) + "}." + mPropertyName + "." + (mAddition ? "added: " : "removed: ") + "{"
				+ ((mChangedElement == null) ? "null" : "[" + mChangedElement.getClass().getSimpleName() + "]-" + mChangedElement) + "}";
	}

}
