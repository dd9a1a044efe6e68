/*
 * Check box bound to one MDAProperty. forceEnabled returns a new copy with the same model, ID,
 * object class and property but a replaced enable condition.
 */
package com.drarara.commons.mda.metadata.ui;

public class UICheckBoxDef extends UIPropComponentDef {

	public UICheckBoxDef(UIMetaModel pUIMetaModel, String pComponentID, Condition pEnableCondition, Class<?> pObjectClass, MDAProperty pProperty) {
		super(pUIMetaModel, pComponentID, pEnableCondition, pObjectClass, pProperty);
	}
 
	@Override
	public UICheckBoxDef forceEnabled(Condition pEnabled) {
		return new UICheckBoxDef(getUIMetaModel(), getComponentID(),pEnabled, getObjectClass(), getMDAProperty());
	}

}
