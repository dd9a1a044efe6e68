/*
 * Color picker bound to one MDAProperty. forceEnabled builds a new UIColorPickerDef that keeps the
 * model, ID, object class and property and swaps only the enable condition.
 */
package com.drarara.commons.mda.metadata.ui;

public class UIColorPickerDef extends UIPropComponentDef {

	public UIColorPickerDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnabledCondition, Class<?> pObjectClass, MDAProperty pMDAProperty) {
		super(pUIMetaModel, pComponentID, pEnabledCondition, pObjectClass, pMDAProperty);
	}
 
	@Override
	public UIColorPickerDef forceEnabled(Condition pEnabledCond) {
		return new UIColorPickerDef(getUIMetaModel(), getComponentID(), pEnabledCond, getObjectClass(), getMDAProperty());
	}

}
