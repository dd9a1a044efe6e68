/*
 * Base for a section of a page, identified by an ID and bound to an object class. Subclasses
 * decide whether it is editable.
 */
package com.drarara.commons.mda.metadata.ui;

import java.util.Locale;

/**
 * This class defines a section inside a {@link UIPageDef}.
 * 
 * @see UINavTreeDef
 * 
 */
public abstract class UISectionDef {

	private String mSectionID;

	private UIMetaModel mUIMetaModel;

	private Class<?> mObjectClass;

	UISectionDef(UIMetaModel pUIMetaModel, String pSectionID, Class<?> pObjectClass) {
		super();
		this.mUIMetaModel = pUIMetaModel;
		this.mSectionID = pSectionID;
		this.mObjectClass = pObjectClass;

	}

	public String getSectionID() {
		return mSectionID;
	}

	public UIMetaModel getUIMetaModel() {
		return mUIMetaModel;
	}

	public Class<?> getObjectClass() {
		return mObjectClass;
	}

	public String getLabel() {
		// Falls back to the JVM's default locale.
		return getLabel(Locale.getDefault());
	}

	public String getLabel(Locale pLocale) {
		// The message key is the section ID plus "_Label", so section "orders" reads the key
		// "orders_Label".
		return getUIMetaModel().getMsgString(mSectionID + "_Label", pLocale);
	}

	public abstract boolean isEditable();

}
