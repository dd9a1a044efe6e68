/*
 * Base for components tied to a RefDef, stored once and read through getRefDef; subclasses may
 * pass null.
 */
package com.drarara.commons.mda.metadata.ui;

import com.drarara.commons.mda.metadata.RefDef;

public abstract class UIRefComponentDef extends UIComponentDef {

	private RefDef mRefDef;

	public UIRefComponentDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnabledCondition,
			RefDef pRefDef) {
		super(pUIMetaModel, pComponentID, pEnabledCondition);
		this.mRefDef = pRefDef;
	}

	public RefDef getRefDef() {
		return mRefDef;
	}
}
