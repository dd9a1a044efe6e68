/*
 * Table page definition whose content is shown by a custom viewer class, which is named here as a
 * string. The superclass receives null as its fourth argument.
 */
package com.drarara.commons.mda.metadata.ui;

public class UICustomTablePageDef extends UITablePageDef   {
 

	private String mCustomPageViewerClass;

	UICustomTablePageDef(UIMetaModel pUIMetaModel, String pPageID,
			Class<?> pObjectClass, String pCustomPageViewerClass) {
		super(pUIMetaModel, pPageID, pObjectClass,null);
		this.mCustomPageViewerClass = pCustomPageViewerClass;
	}

	public String getCustomPageViewerClass() {
		return mCustomPageViewerClass;
	}

}
