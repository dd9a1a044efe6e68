/*
 * Plain non-table page for one object class, adding nothing to its superclass.
 */
package com.drarara.commons.mda.metadata.ui;

public class UIFormPageDef extends UINonTablePageDef {
	
 

	UIFormPageDef(UIMetaModel pUIMetaModel, String pPageID, Class<?> pObjectClass) {
		super(pUIMetaModel, pPageID, pObjectClass);
	}
 
}
