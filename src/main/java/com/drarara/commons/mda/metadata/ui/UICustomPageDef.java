/*
 * Non-table page definition that also records the class name of a custom viewer; the name is
 * stored as given and only returned.
 */
package com.drarara.commons.mda.metadata.ui;

public class UICustomPageDef extends UINonTablePageDef {
 

	private String mCustomPageViewerClass;

	UICustomPageDef(UIMetaModel pUIMetaModel, String pPageID,
			Class<?> pObjectClass, String pCustomPageViewerClass) {
		super(pUIMetaModel, pPageID, pObjectClass);
		this.mCustomPageViewerClass = pCustomPageViewerClass;
	}

	public String getCustomPageViewerClass() {
		return mCustomPageViewerClass;
	}

}
