/*
 * Form-style section definition that always reports itself editable, since addSectionDef passes it
 * no editable flag.
 */
package com.drarara.commons.mda.metadata.ui;

public class UIFormSectionDef extends UISectionDef {

	UIFormSectionDef(UIMetaModel pUIMetaModel, String pSectionID, Class<?> pObjectClass) {
		super(pUIMetaModel, pSectionID, pObjectClass);
	}

	@Override
	public boolean isEditable() {
		return true;
	}

}
